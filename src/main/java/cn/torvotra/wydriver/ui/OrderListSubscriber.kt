/*
 * Replaces MainActivity's order list with the returned orders and redraws the adapter. Errors fall
 * through to the base class.
 */
package cn.torvotra.wydriver.ui

import cn.torvotra.wydriver.endpoint.RespSubscriber
import cn.torvotra.wydriver.models.Order
import cn.kt.baselib.view.BaseView

class OrderListSubscriber(
    private val showToastFlag: Boolean,
    private val view: BaseView,
    baseView: BaseView,
    private val activity: MainActivity
) : RespSubscriber<ArrayList<Order>>(baseView) {
    /**
     * 是否自动显示toast
     */
    override fun showToast(): Boolean = showToastFlag

    override fun onSuccess(data: ArrayList<Order>?, msg: String?) {
        // Clearing first replaces the old orders rather than appending to them. A null response
        // therefore leaves the list empty, and the adapter still redraws it.
        activity.orderList.clear()
        data?.let { activity.orderList.addAll(it) }
        activity.orderAdapter.notifyDataSetChanged()
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
