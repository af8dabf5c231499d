/*
 * Applies one page of the driver's order list to TCOrderListActivity. Page 1 replaces the list and
 * later pages are appended. An empty reply sets the footer text, and past page 1 it also moves the
 * page counter back.
 */
package cn.torvotra.wydriver.ui.taxi

import cn.torvotra.wydriver.endpoint.RespSubscriber
import cn.torvotra.wydriver.models.Order
import cn.kt.baselib.view.BaseView
import kotlinx.android.synthetic.main.activity_order_list.*

class LoadOrdersSubscriber (
    private val enabled: Boolean,
    private val baseView: BaseView
,    view: BaseView,
private val activity: TCOrderListActivity) : RespSubscriber<ArrayList<Order>>(view) {

    override fun onSuccess(resp: ArrayList<Order>?, msg: String?) {
        // A fresh load clears the list before the result is checked, so an empty first page leaves
        // the list empty.
        if (activity.page == 1)
            activity.mOrders.clear()
        if (resp.isNullOrEmpty()) {
            if (activity.page == 1) {
                activity.mSwipeRefreshLayout.setLoadMoreText("还没有服务过订单")
            } else {
                // Example: if page 3 comes back empty, page drops to 2, and the next load-more
                // asks for page 3 again.
                activity.page--
                activity.mSwipeRefreshLayout.setLoadMoreText("没有更多了")
            }
        } else {
            activity.mOrders.addAll(resp)
        }

        activity.orderAdapter.notifyDataSetChanged()
    }

    override fun showToast(): Boolean = enabled

    override fun onError(code: Int, msg: String) {
        // A failed load-more gives its page back, so the next one asks for it again.
        if (activity.page > 1) activity.page--
        super.onError(code, msg)
    }
}
