/*
 * Handles the response to an order request by opening a detail screen for the returned Order.
 * Which screen opens depends on the hosting MainActivity's orderType. A null order opens nothing.
 * Errors go to the base class handling.
 */
package cn.torvotra.wydriver.ui

import cn.torvotra.wydriver.endpoint.RespSubscriber
import cn.torvotra.wydriver.models.Order
import cn.torvotra.wydriver.ui.express_car.OrderDetailActivity
import cn.torvotra.wydriver.ui.taxi.TCOrderDetailActivity
import cn.kt.baselib.view.BaseView
import org.jetbrains.anko.startActivityForResult

class OrderDetailSubscriber(
    private val showToastFlag: Boolean,
    private val view: BaseView,
    baseView: BaseView,
    private val activity: MainActivity
) : RespSubscriber<Order>(baseView) {
    /**
     * 是否自动显示toast
     */
    override fun showToast(): Boolean = showToastFlag

    override fun onSuccess(data: Order?, msg: String?) {
        if (data != null) {
            // An orderType of "2" opens OrderDetailActivity. Any other value opens
            // TCOrderDetailActivity. Both are started with request code 1, and the Order is passed
            // under the "data" extra.
            if (activity.orderType == "2") {
                with(activity) { startActivityForResult<OrderDetailActivity>(1, "data" to data) }
            } else {
                with(activity) { startActivityForResult<TCOrderDetailActivity>(1, "data" to data) }
            }
        }
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
