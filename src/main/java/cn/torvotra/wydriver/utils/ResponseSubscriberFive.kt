/*
 * Lets callers receive a RespSubscriber result through a lambda. Success is forwarded to callback,
 * the toast choice is fixed when the object is built, and error handling is inherited unchanged.
 */
package cn.torvotra.wydriver.utils

import cn.torvotra.wydriver.endpoint.RespSubscriber
import cn.kt.baselib.view.BaseView

/**
 * 封装请求网络回调
 * @consturctor 构造函数参数最后一个为view
 */
class ResponseSubscriberFive<T>(
    private val callback: (msg: String?, resp: T?) -> Unit,
    private val showToastFlag: Boolean,
    private val view: BaseView,
    baseView: BaseView) : RespSubscriber<T>(baseView) {
    /**
     * The parameters are passed in swapped order, so callback(msg, resp) gets the message first
     * and then the response.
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
