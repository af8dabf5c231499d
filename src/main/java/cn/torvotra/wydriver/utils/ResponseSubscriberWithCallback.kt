/*
 * Extends the lambda-based subscriber pattern with a second lambda for failures. Success goes to
 * callback as (message, response), the flag answers showToast, and each error is handed first to
 * RespSubscriber and then to errorCallback.
 */
package cn.torvotra.wydriver.utils

import cn.torvotra.wydriver.endpoint.RespSubscriber
import cn.kt.baselib.view.BaseView

/**
 * 封装请求网络回调
 * @consturctor 构造函数参数最后一个为view
 */
class ResponseSubscriberWithCallback<T>(
        private val callback: (msg: String?, resp: T?) -> Unit,
        private val showToastFlag: Boolean,
        private val errorCallback: (code: Int, msg: String) -> Unit,
        private val view: BaseView,
        baseView: BaseView) : RespSubscriber<T>(baseView) {
    /**
     * The response and message reach callback in reversed order, so the message comes first.
     */
    override fun onSuccess(resp: T?, msg: String?) {
        callback(msg, resp)
    }

    override fun showToast(): Boolean {
        return showToastFlag
    }

    override fun onError(code: Int, msg: String) {
        // Running the superclass handling first means its reaction to the error happens before the
        // caller's errorCallback sees the same code and message.
        super.onError(code, msg)
        errorCallback(code, msg)
    }
}
