/*
 * Turns a raw response stream into typed callbacks. onNext reads the whole body and pulls out code
 * and msg. Only when code is 0 does it decode data, using the type that dataType finds. A parse
 * failure becomes code -2 and a transport failure becomes -1. Failures show a toast unless
 * showToast is overridden.
 */
package cn.torvotra.wydriver.endpoint

import android.widget.Toast
import cn.torvotra.wydriver.application.MApplication
import cn.kt.baselib.view.BaseView
import com.google.gson.Gson
import com.google.gson.JsonObject
import okhttp3.ResponseBody
import org.reactivestreams.Subscriber
import org.reactivestreams.Subscription
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.TypeVariable

/**
 * Parses the {code,msg,data} envelope; code 0 hands data (as the subclass's T) to onSuccess, any
 * other code goes to onError(code, msg). The view hears onRequestFinish when the request ends.
 */
abstract class RespSubscriber<T>(private val view: BaseView?) : Subscriber<ResponseBody> {

    abstract fun onSuccess(resp: T?, msg: String?)

    /** 是否自动显示toast */
    open fun showToast(): Boolean = true

    open fun onError(code: Int, msg: String) {
        if (showToast() && msg.isNotEmpty()) Toast.makeText(MApplication.instance, msg, Toast.LENGTH_SHORT).show()
    }

    override fun onSubscribe(s: Subscription) {
        // Requests everything at once; each request yields a single response body.
        s.request(Long.MAX_VALUE)
    }

    override fun onNext(t: ResponseBody) {
        var code: Int
        var msg: String
        var data: T? = null
        try {
            val json = Gson().fromJson(t.string(), JsonObject::class.java)
            code = json.get("code").asInt
            msg = json.get("msg")?.takeUnless { it.isJsonNull }?.asString ?: ""
            val d = json.get("data")
            // A null or JSON-null data still reaches onSuccess, with resp null.
            if (code == 0 && d != null && !d.isJsonNull) data = Gson().fromJson<T>(d, dataType())
        } catch (e: Exception) {
            // Treats a malformed body, a missing code and data that does not fit T the same way.
            code = -2
            msg = "数据解析错误"
        }
        if (code == 0) onSuccess(data, msg) else onError(code, msg)
    }

    override fun onError(t: Throwable) {
        onError(-1, "网络错误")
        view?.onRequestFinish()
    }

    override fun onComplete() {
        view?.onRequestFinish()
    }

    /** T as fixed by the subclass chain; a T left open resolves to Any. */
    private fun dataType(): Type {
        // Walks up from the runtime class, mapping each superclass's type variables to the
        // arguments its subclass supplied. For class B<X> : RespSubscriber<X> and class C :
        // B<User>, the first step maps X to User and the second returns User. Only the first
        // argument is read, since RespSubscriber has one type parameter.
        var c: Class<*> = javaClass
        var vars = emptyMap<Type, Type>()
        while (true) {
            val s = c.genericSuperclass
            val raw = (if (s is ParameterizedType) s.rawType else s) as Class<*>
            val args = (s as? ParameterizedType)?.actualTypeArguments?.map { vars[it] ?: it } ?: emptyList()
            if (raw == RespSubscriber::class.java) return args[0].takeUnless { it is TypeVariable<*> } ?: Any::class.java
            vars = raw.typeParameters.zip(args).toMap()
            c = raw
        }
    }
}
