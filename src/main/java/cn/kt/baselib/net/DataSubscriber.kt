/*
 * Consumes raw response bodies and decodes the data through Gson into the subclass's type
 * argument. The type is read by reflection from the subclass's declared supertype, so T must be
 * fixed where DataSubscriber is extended. onError shows the throwable's message, or a fixed
 * fallback, before finishing.
 */
package cn.kt.baselib.net

import android.content.Context
import android.widget.Toast
import cn.kt.baselib.view.BaseView
import com.google.gson.Gson
import com.google.gson.JsonParser
import io.reactivex.subscribers.DisposableSubscriber
import okhttp3.ResponseBody
import java.lang.reflect.ParameterizedType

/**
 * Reads the {"code","msg","data"} envelope: code 0 hands data (as T) to onSuccess, any other code
 * toasts msg. With needFinish the view is told when the request ends.
 */
abstract class DataSubscriber<T>(private val needFinish: Boolean, private val v: BaseView, private val c: Context) :
    DisposableSubscriber<ResponseBody>() {

    abstract fun onSuccess(data: T?)

    override fun onNext(t: ResponseBody) {
        // string() reads the body once, so it cannot be read again after this.
        val json = JsonParser.parseString(t.string()).asJsonObject
        // A missing code reads as null, which is not 0, so it takes the toast branch.
        if (json.get("code")?.asInt == 0) {
            // Requires the direct superclass to be DataSubscriber with a concrete argument, e.g.
            // object : DataSubscriber<User>(...).
            val type = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0]
            // A null or missing data field gives onSuccess null.
            onSuccess(Gson().fromJson<T>(json.get("data"), type))
        } else {
            Toast.makeText(c, json.get("msg")?.asString ?: "请求失败", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onError(e: Throwable) {
        Toast.makeText(c, e.message ?: "网络异常", Toast.LENGTH_SHORT).show()
        if (needFinish) v.onRequestFinish()
    }

    override fun onComplete() {
        if (needFinish) v.onRequestFinish()
    }
}
