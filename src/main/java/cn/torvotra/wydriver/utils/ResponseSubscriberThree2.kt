/*
 * Turns a RespSubscriber into a lambda-driven subscriber. On success the message and response go
 * to callback, showToast echoes the constructor flag, and errors go only through the base class.
 */
package cn.torvotra.wydriver.utils

import cn.torvotra.wydriver.endpoint.RespSubscriber
import cn.kt.baselib.view.BaseView

/**
 * 封装请求网络回调
 * @consturctor 构造函数参数最后一个为view
 */
class ResponseSubscriberThree2<T>(
    private val callback: (msg: String?, resp: T?) -> Unit,
    private val showToastFlag: Boolean,
    private val view: BaseView,
    baseView: BaseView) : RespSubscriber<T>(baseView) {
    /**
     * The lambda's signature puts msg first, so the two values are swapped rather than passed
     * through in order.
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
