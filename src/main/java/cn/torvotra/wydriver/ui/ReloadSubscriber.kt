/*
 * Asks MainActivity to reload its data once a request returns a non-null response body. A null
 * body triggers nothing.
 */
package cn.torvotra.wydriver.ui

import cn.torvotra.wydriver.endpoint.RespSubscriber
import cn.kt.baselib.view.BaseView
import com.google.gson.JsonObject

class ReloadSubscriber(
    private val showToastFlag: Boolean,
    private val view: BaseView,
    baseView: BaseView,
    private val activity: MainActivity
) : RespSubscriber<JsonObject>(baseView) {
    /**
     * 是否自动显示toast
     */
    override fun showToast(): Boolean = showToastFlag

    override fun onSuccess(data: JsonObject?, msg: String?) {
        if (data != null) {
            activity.reloadData()
        }
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
