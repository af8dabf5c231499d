package cn.torvotra.wydriver.ui

import cn.torvotra.wydriver.endpoint.RespSubscriber
import cn.kt.baselib.view.BaseView
import com.google.gson.JsonObject

class WorkStateToggleSubscriber(
    private val showToastFlag: Boolean,
    private val view: BaseView,
    baseView: BaseView,
    private val activity: MainActivity
) : RespSubscriber<JsonObject>(baseView) {
    /**
     * 是否自动显示toast
     */
    override fun showToast(): Boolean = showToastFlag

    override fun onSuccess(resp: JsonObject?, msg: String?) {
        // The response body is unused; each success flips workState, so 1 becomes 0 and any other
        // value becomes 1.
        // 切换工作状态
        activity.workState = if (activity.workState == 1) 0 else 1
        activity.refreshWorkStateView()
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
