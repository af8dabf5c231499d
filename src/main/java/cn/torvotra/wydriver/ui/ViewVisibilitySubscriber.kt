package cn.torvotra.wydriver.ui

import cn.torvotra.wydriver.endpoint.RespSubscriber
import cn.kt.baselib.view.BaseView
import cn.kt.baselib.utils.hide
import cn.kt.baselib.utils.show

class ViewVisibilitySubscriber(
    private val showToastFlag: Boolean,
    private val view: BaseView,
    baseView: BaseView,
    private val activity: MainActivity,
    extraActivity: MainActivity
) : RespSubscriber<Int>(baseView) {
    /**
     * 是否自动显示toast
     */
    override fun showToast(): Boolean = showToastFlag

    override fun onSuccess(count: Int?, msg: String?) {
        // A positive count shows unreadView. A null, zero or negative count hides it and refreshes
        // the empty state.
        if (count != null && count > 0) {
            show(activity.unreadView)
        } else {
            hide(activity.unreadView)
            activity.refreshEmptyState()
        }
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
        // Errors refresh the empty state, the same as a zero count does.
        activity.refreshEmptyState()
    }
}
