/*
 * Passes a successful result to the caller's lambda, leaves errors to RespSubscriber, and returns
 * a constructor flag from showToast.
 */
package cn.torvotra.wydriver.utils

import cn.torvotra.wydriver.endpoint.RespSubscriber
import cn.kt.baselib.view.BaseView

/**
 * 网络回调
 */
class ResponseSubscriberFirst<T : Any>(
    private val block: ((msg: String?, data: T?) -> Unit),
    private val shouldShowToast: Boolean,
    private val view: BaseView,
    baseView: BaseView,
) : RespSubscriber<T>(baseView) {
    override fun onSuccess(resp: T?, msg: String?) {
        // Arguments swap order here: the lambda gets msg first, then resp, and either may be null.
        block.invoke(msg, resp)
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }

    override fun showToast() = shouldShowToast
}
