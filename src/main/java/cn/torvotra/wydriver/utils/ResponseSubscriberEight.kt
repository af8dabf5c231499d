/*
 * Adapts a RespSubscriber to a lambda supplied by the caller. Successful results go to callback,
 * the constructor flag decides whether a toast is shown, and errors are left to the base class.
 */
package cn.torvotra.wydriver.utils

import cn.torvotra.wydriver.endpoint.RespSubscriber
import cn.kt.baselib.view.BaseView

/**
 * 封装请求网络回调
 * @consturctor 构造函数参数最后一个为view
 */
class ResponseSubscriberEight<T>(
        private val callback: (msg: String?, resp: T?) -> Unit,
        private val showToastFlag: Boolean,
        private val view: BaseView,
        baseView: BaseView) : RespSubscriber<T>(baseView) {
    /**
     * The callback receives the same two values in the opposite order, message first and then the
     * response, and either may be null.
     */
    override fun onSuccess(resp: T?, msg: String?) {
        callback(msg, resp)
    }

    override fun showToast(): Boolean {
        return showToastFlag
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
