/*
 * Connects RespSubscriber to a two-argument lambda. onSuccess forwards its data, showToast reports
 * the constructor flag, and onError simply calls the inherited behaviour.
 */
package cn.torvotra.wydriver.utils

import cn.torvotra.wydriver.endpoint.RespSubscriber
import cn.kt.baselib.view.BaseView

/**
 * 封装请求网络回调
 * @consturctor 构造函数参数最后一个为view
 */
class ResponseSubscriberOne2<T>(
    private val callback: (msg: String?, resp: T?) -> Unit,
    private val showToastFlag: Boolean,
    private val view: BaseView,
    baseView: BaseView) : RespSubscriber<T>(baseView) {

    /**
     * The response and message swap places on the way to callback, so the message is the first
     * argument.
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
