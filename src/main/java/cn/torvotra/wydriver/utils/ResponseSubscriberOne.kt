/*
 * Adapts RespSubscriber<Any> to a lambda, passing each successful response to the callback and
 * letting the constructor flag answer showToast.
 */
package cn.torvotra.wydriver.utils

import cn.torvotra.wydriver.endpoint.RespSubscriber
import cn.kt.baselib.view.BaseView

class ResponseSubscriberOne(
    private val callback: (msg: String?, data: Any?) -> Unit,
    private val shouldShowToast: Boolean,
    private val view: BaseView,
    baseView: BaseView
) : RespSubscriber<Any>(baseView) {
    override fun showToast(): Boolean {
        return shouldShowToast
    }

    override fun onSuccess(resp: Any?, msg: String?) {
        // The order changes here: resp comes in first, but the callback takes msg first and data
        // second.
        callback(msg, resp)
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
