package cn.torvotra.wydriver.ui.user

import cn.torvotra.wydriver.endpoint.RespSubscriber
import cn.kt.baselib.view.BaseView

class ListSubscriber(private val showLoading : Boolean,
                     private val baseView     : BaseView,
                     view : BaseView,
                     private val activity     : RegisterInfoActivity) : RespSubscriber<Any>(view) {
    @Suppress("UNCHECKED_CAST")
    override fun onSuccess(resp: Any?, msg: String?) {
        // A null response passes this cast; element types are never checked here.
        val array = resp as ArrayList<String>?

        activity.items.clear()
        // A null response leaves items empty, and updateList still runs.
        array?.let { activity.items.addAll(it) }
        activity.updateList()
    }

    override fun showToast(): Boolean {
        return showLoading
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
