/*
 * Lets a caller handle a RespSubscriber success with a lambda. The toast setting comes from a
 * constructor flag, and onError forwards straight to the parent implementation.
 */
package cn.torvotra.wydriver.utils

import cn.torvotra.wydriver.endpoint.RespSubscriber
import cn.kt.baselib.view.BaseView

/**
 * 封装请求网络回调
 * @consturctor 构造函数参数最后一个为view
 */
class ResponseSubscriberSix<T>(
        private val callback: (msg: String?, resp: T?) -> Unit,
        private val showToastFlag: Boolean,
        private val view: BaseView,
        baseView: BaseView) : RespSubscriber<T>(baseView) {
    /**
     * Swaps the argument order for the lambda, putting the message before the response, and passes
     * both through even when null.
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
