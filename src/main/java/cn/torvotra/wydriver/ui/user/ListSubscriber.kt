/*
 * Replaces RegisterInfoActivity's shared cities list with the server's list, then has the activity
 * open its city picker. The showToast flag passes through to the base subscriber.
 */
package cn.torvotra.wydriver.ui.user

import cn.torvotra.wydriver.endpoint.RespSubscriber
import cn.kt.baselib.view.BaseView

class ListSubscriber(private val showToast   : Boolean,
                     private val baseView     : BaseView,
                     view : BaseView,
                     private val activity     : RegisterInfoActivity) : RespSubscriber<Any>(view) {
    @Suppress("UNCHECKED_CAST")
    override fun onSuccess(resp: Any?, msg: String?) {
        // Only the outer ArrayList type is checked at runtime. A response of another type throws
        // ClassCastException here, before the list is cleared.
        val array = resp as ArrayList<String>?

        activity.cities.clear()
        // A null response leaves cities empty, and pickCity still runs.
        array?.let { activity.cities.addAll(it) }
        activity.pickCity()
    }

    /**
     * The flag given to the constructor decides whether the base subscriber shows toasts.
     */
    override fun showToast(): Boolean {
        return showToast
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
