/*
 * Gives access to the server setting and the Retrofit service. Every getter decodes the stored
 * config JSON afresh, so a saved change takes effect on the next call. apiService compares the
 * current base URL with the one its service was built for and rebuilds the service when they
 * differ. All services share one OkHttpClient.
 */
package cn.torvotra.wydriver.endpoint

import android.content.Context
import cn.torvotra.wydriver.models.Config
import cn.torvotra.wydriver.net.ApiException
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.tencent.mmkv.MMKV
import io.reactivex.Flowable
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import java.io.File

/** Server addresses come from MMKV "config" (saved by DebugSettingActivity); the service is rebuilt when the base URL changes. */
object ApiConfig {
    private val client by lazy { OkHttpClient.Builder().build() }
    private var service: ApiService? = null
    private var serviceUrl = ""

    val apiService: ApiService
        /**
         * JvmName keeps this getter from clashing on the JVM with getApiService(), which returns
         * the same object.
         */
        @JvmName("currentApiService") get() {
            val url = getBaseUrl()
            if (service == null || url != serviceUrl) {
                serviceUrl = url
                service = Retrofit.Builder().baseUrl(url).client(client)
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build().create(ApiService::class.java)
            }
            return service!!
        }

    val baseUrl: String
        @JvmName("currentBaseUrl") get() = getBaseUrl()

    fun getApiService(): ApiService = apiService

    private fun config(): Config = MMKV.defaultMMKV().decodeString("config")
        ?.takeIf { it.isNotEmpty() }?.let { Gson().fromJson(it, Config::class.java) } ?: Config()

    fun getBaseUrl(): String = config().baseUrl.let { if (it.endsWith("/")) it else "$it/" }

    /**
     * Returns the stored value as is, without the slash added by getBaseUrl.
     */
    fun getBaseIp(): String = config().baseUrl

    fun getSocketServer(): String = config().socketIp

    fun getSocketPort(): Int = config().port

    /**
     * Built on getBaseUrl, so the slash before notice is always present.
     */
    fun getNoticeUrl(): String = getBaseUrl() + "notice/detail?id="

    /** Uploads [file] as the multipart part "file"; emits the stored file's URL. */
    fun uploadFile(context: Context, file: File): Flowable<String> {
        val part = MultipartBody.Part.createFormData("file", file.name, RequestBody.create(MediaType.parse("application/octet-stream"), file))
        return apiService.upload(part).map {
            val json = Gson().fromJson(it.string(), JsonObject::class.java)
            val code = json.get("code").asInt
            // A non-zero code becomes an ApiException in the stream, so subscribers receive it in
            // onError, not as a value.
            if (code != 0) throw ApiException(code, json.get("msg")?.asString ?: "上传失败")
            json.get("data").asString
        }
    }
}
