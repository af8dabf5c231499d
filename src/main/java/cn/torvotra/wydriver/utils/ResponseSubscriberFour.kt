/*
 * Wraps RespSubscriber so that a request's success reaches a lambda. The constructor flag answers
 * showToast, and onError only defers to the base class.
 */
package cn.torvotra.wydriver.utils

import cn.torvotra.wydriver.endpoint.RespSubscriber
import cn.kt.baselib.view.BaseView

/**
 * 封装请求网络回调
 * @consturctor 构造函数参数最后一个为view
 */
class ResponseSubscriberFour<T>(
    private val callback: (msg: String?, resp: T?) -> Unit,
    private val showToastFlag: Boolean,
    private val view: BaseView,
    baseView: BaseView) : RespSubscriber<T>(baseView) {
    /**
     * The parameter order is reversed here, so the lambda sees the message before the response,
     * and both may be null.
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
