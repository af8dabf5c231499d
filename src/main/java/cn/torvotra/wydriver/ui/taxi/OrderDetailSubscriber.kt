/*
 * Opens a detail screen for an order fetched by its id. A null reply does nothing. Otherwise the
 * order's state chooses between the finished-order detail activity and the ordinary detail
 * activity.
 */
package cn.torvotra.wydriver.ui.taxi

import cn.torvotra.wydriver.endpoint.RespSubscriber
import cn.torvotra.wydriver.models.Order
import cn.kt.baselib.view.BaseView
import org.jetbrains.anko.startActivityForResult

class OrderDetailSubscriber (    private val enabled: Boolean,
                                 private val baseView: BaseView
,
view: BaseView,
private val activity: TCOrderListActivity
, private val  order: Order) : RespSubscriber<Order>(view) {

    override fun onSuccess(resp: Order?, msg: String?) {
        resp?.let {
            when (it.state) {
                // orders in these states open the finished-order detail screen
                8, 9, 21, 22, 20, 15
                ->{
                    // Both branches start with request code 1 and pass the fetched order under
                    // "data". TCOrderListActivity reloads from page 1 when that request returns.
                    activity.startActivityForResult<TCOrderFinishedDetailActivity>(1, "data" to it)
                }

                else -> activity.startActivityForResult<TCOrderDetailActivity>(1, "data" to it)
            }

        }
    }

    override fun showToast(): Boolean = enabled

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
