/*
 * Reports failures for a fragment-hosted request without decoding a result type. A non-object
 * body, or one with no code, counts as code 0 and shows nothing. Every onNext or onError ends with
 * onRequestFinish. Toasts need the fragment's context, so they are skipped once the fragment is
 * detached.
 */
package cn.kt.baselib.net

import android.support.v4.app.Fragment
import android.widget.Toast
import cn.kt.baselib.view.BaseView
import io.reactivex.subscribers.DisposableSubscriber
import okhttp3.ResponseBody
import org.json.JSONObject

/**
 * Hands the raw body on to subclasses; onNext (via super) toasts msg of a non-0 code when asked to
 * and tells the view the request finished. The body is peeked, so callers can still read it.
 */
open class ErrorHandlingSubscriber(private val toast: Boolean, private val view: BaseView, private val owner: Fragment) :
    DisposableSubscriber<ResponseBody>() {

    override fun onNext(t: ResponseBody?) {
        // request(Long.MAX_VALUE) buffers the whole body, and reading a clone of the buffer leaves
        // the source's bytes in place.
        val text = t?.source()?.run { request(Long.MAX_VALUE); buffer().clone().readUtf8() } ?: ""
        val json = if (text.startsWith("{")) JSONObject(text) else JSONObject()
        if (toast && json.optInt("code") != 0) show(json.optString("msg", "请求失败"))
        view.onRequestFinish()
    }

    override fun onError(e: Throwable?) {
        if (toast) show(e?.message ?: "网络异常")
        view.onRequestFinish()
    }

    /**
     * Empty because onNext and onError already report the finish.
     */
    override fun onComplete() {}

    private fun show(msg: String) {
        owner.context?.let { Toast.makeText(it, msg, Toast.LENGTH_SHORT).show() }
    }
}
