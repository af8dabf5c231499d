/*
 * Handles the reply to a delete request from the order list. On success it shows a short toast,
 * removes the order from the activity's list and redraws the adapter.
 */
package cn.torvotra.wydriver.ui.taxi

import android.widget.Toast
import cn.torvotra.wydriver.endpoint.RespSubscriber
import cn.torvotra.wydriver.models.Order
import cn.kt.baselib.view.BaseView
import com.google.gson.JsonObject

class DeleteOrderSubscriber (
    private val enabled: Boolean,
    private val baseView: BaseView
,    view: BaseView,
private val activity: TCOrderListActivity
, private val  order: Order) : RespSubscriber<JsonObject>(view) {

    override fun onSuccess(resp: JsonObject?, msg: String?) {
        Toast.makeText(activity, "删除成功", Toast.LENGTH_SHORT).show()
        // This removes the same Order object that was passed to the constructor, so its row
        // disappears without reloading the list.
        activity.mOrders.remove(order)
        activity.orderAdapter.notifyDataSetChanged()
    }

    override fun showToast(): Boolean = enabled

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
