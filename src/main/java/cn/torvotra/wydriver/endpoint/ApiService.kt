/*
 * Declares Retrofit POST endpoints relative to the base URL. The path is passed on each call and
 * marked encoded, so a value like driver/home/info keeps its slashes instead of having them
 * escaped. post, request, postBody and callWithBody send a ready RequestBody. Their overloads,
 * together with postForm and callWithParams, send a form-encoded map. upload sends one multipart
 * part to a fixed path.
 */
package cn.torvotra.wydriver.endpoint

import io.reactivex.Flowable
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path

/** Every call answers the {code,msg,data} envelope; JSON-body calls and form-map calls under several names. */
interface ApiService {
    @POST("{path}")
    fun post(@Path("path", encoded = true) path: String, @Body body: RequestBody): Flowable<ResponseBody>

    @POST("{path}")
    fun request(@Path("path", encoded = true) path: String, @Body body: RequestBody): Flowable<ResponseBody>

    @POST("{path}")
    fun postBody(@Path("path", encoded = true) path: String, @Body body: RequestBody): Flowable<ResponseBody>

    @POST("{path}")
    fun callWithBody(@Path("path", encoded = true) path: String, @Body body: RequestBody): Flowable<ResponseBody>

    /**
     * Overloaded on the map type against the body versions of the same names; Retrofit builds the
     * form from the map's entries.
     */
    @FormUrlEncoded
    @POST("{path}")
    fun post(@Path("path", encoded = true) path: String, @FieldMap params: Map<String, String?>): Flowable<ResponseBody>

    @FormUrlEncoded
    @POST("{path}")
    fun request(@Path("path", encoded = true) path: String, @FieldMap params: Map<String, String?>): Flowable<ResponseBody>

    @FormUrlEncoded
    @POST("{path}")
    fun postForm(@Path("path", encoded = true) path: String, @FieldMap params: Map<String, String?>): Flowable<ResponseBody>

    @FormUrlEncoded
    @POST("{path}")
    fun callWithParams(@Path("path", encoded = true) path: String, @FieldMap params: Map<String, String?>): Flowable<ResponseBody>

    @Multipart
    @POST("common/upload")
    fun upload(@Part file: MultipartBody.Part): Flowable<ResponseBody>

    companion object {
        /** Posts an empty JSON body. */
        fun request(service: ApiService, path: String): Flowable<ResponseBody> =
            service.post(path, RequestBody.create(MediaType.parse("application/json; charset=utf-8"), "{}"))
    }
}
