package cn.torvotra.wydriver.ui.user

import cn.torvotra.wydriver.endpoint.RespSubscriber
import cn.kt.baselib.view.BaseView

class ReloadSubscriber(private val showLoading : Boolean,
                       private val baseView     : BaseView,
                       view : BaseView,
                       private val activity     : RegisterInfoActivity) : RespSubscriber<Any>(view) {
    @Suppress("UNCHECKED_CAST")
    override fun onSuccess(resp: Any?, msg: String?) {
        // A null response passes this cast; element types are never checked here.
        val array = resp as ArrayList<String>?

        activity.reloadItems.clear()
        // A null response leaves reloadItems empty, and reloadList still runs.
        array?.let { activity.reloadItems.addAll(it) }
        activity.reloadList()
    }

    override fun showToast(): Boolean {
        return showLoading
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
