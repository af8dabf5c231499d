/*
 * Hands a RespSubscriber's successful result to a lambda, message first. Whether a toast is shown
 * is set once by the constructor flag, and onError keeps the inherited behaviour.
 */
package cn.torvotra.wydriver.utils

import cn.torvotra.wydriver.endpoint.RespSubscriber
import cn.kt.baselib.view.BaseView

/**
 * 封装请求网络回调
 * @consturctor 构造函数参数最后一个为view
 */
class ResponseSubscriberTwo2<T>(
    private val callback: (msg: String?, resp: T?) -> Unit,
    private val showToastFlag: Boolean,
    private val view: BaseView,
    baseView: BaseView) : RespSubscriber<T>(baseView) {
    /**
     * The order is reversed on purpose to match the lambda, (msg, resp), and null values pass
     * through as they are.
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
