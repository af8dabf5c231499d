/*
 * Shows the driver's orders as a paged list inside a swipe-refresh layout, loading 20 orders per
 * request and keeping them in one list that the adapter displays. Pull-to-refresh resets the
 * shared page counter to 1 and load-more raises it, then both call getData. Each request's result
 * arrives in a nested subscriber that holds the activity, changes its list or page counter, and
 * notifies the adapter. A tap fetches the order's details and opens a screen chosen by its state.
 * A long press asks for confirmation and then deletes the order.
 */
package cn.torvotra.wydriver.ui.express_car

import android.content.Intent
import android.os.Bundle
import android.support.v4.view.ViewCompat
import android.support.v7.widget.LinearLayoutManager
import android.widget.Toast
import cn.torvotra.wydriver.R
import cn.torvotra.wydriver.endpoint.ApiConfig
import cn.torvotra.wydriver.endpoint.RespSubscriber
import cn.torvotra.wydriver.models.Order
import cn.torvotra.wydriver.ui.express_car.adapters.OrderAdapter
import cn.torvotra.wydriver.ui.setOnItemLongClickListener
import cn.torvotra.wydriver.ui.user.dialogs.ClearConfirmDialog
import cn.torvotra.wydriver.utils.toRequestBody
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.view.BaseView
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.view.SwipeRefreshRecyclerLayout
import com.google.gson.JsonObject
import com.tencent.mmkv.MMKV
import kotlinx.android.synthetic.main.activity_order_list.*
import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.support.v4.withArguments

class OrderListActivity : TitleActivity(), SwipeRefreshRecyclerLayout.OnRefreshListener {
    /**
     * Backing list shared with the adapter. Subscribers change it in place and then call
     * notifyDataSetChanged, so it must stay the same instance.
     */
    private val mOrders = ArrayList<Order>()

    private val orderAdapter by lazy {
        OrderAdapter(mOrders)
    }
    private val userId by lazy {
        MMKV.defaultMMKV().decodeString("userId")
    }
    private val moduleId by lazy {
        // Compared with "2" before opening a detail screen. For any other value a tap fetches the
        // details but opens nothing.
        MMKV.defaultMMKV().decodeString("userModule")
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_order_list)
        setTitle("订单")
        // Elevation of 5dp, converted to pixels for the current screen density.
        ViewCompat.setElevation(getTitleBar(), dip(5).toFloat())

        mSwipeRefreshLayout.setLayoutManager(LinearLayoutManager(this))
        mSwipeRefreshLayout.setOnRefreshListener(this)
        mSwipeRefreshLayout.setAdapter(orderAdapter)

        orderAdapter.setOnItemClickListener { _, position ->
            getOrderDetail(mOrders[position])
        }
        mSwipeRefreshLayout.setOnItemLongClickListener { showDeleteDialog(mOrders[it]) }

        // The first load uses page 1, so its result replaces the list.
        showLoading()
        getData()
    }

    private fun getData() {
        // "current" is the page counter sent as a string and "size" is fixed at 20. For example,
        // after two load-mores the request carries current=3.
        ApiConfig.apiService.post("ec/driver/getOrderList", mapOf("current" to "$page", "driverId" to userId, "size" to "20").toRequestBody())
                .applySchedulers()
                .subscribe(OrderListSubscriber(true, this, this, this))
    }

    /**
     * type 1 opens the passengers screen. Any other value, including the default 0, picks a screen
     * from the order's state.
     */
    private fun getOrderDetail(order: Order, type: Int = 0) {
        showLoading(cancelable = false)
        // A null id is sent as an empty string, not left out.
        ApiConfig.apiService.post("ec/driver/getOrderInfo", mapOf("orderId" to (order.id
                ?: "")).toRequestBody()).applySchedulers().subscribe(OrderDetailSubscriber(true, this, this, this, type, order))

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 1 is the one used when opening both detail screens. Coming back reloads
        // from page 1 whatever resultCode is.
        if (requestCode == 1) {
            onRefresh()
        }
    }

    private fun showDeleteDialog(order: Order) {
        val dialog = ClearConfirmDialog()
        dialog.withArguments("msg" to "您确定要删除该订单记录么？删除不可恢复！")
        // Only which == 1 deletes; any other choice just closes the dialog.
        dialog.setCallback { which, _ ->
            if (which == 1) {
                deleteOrder(order)
            }
        }
        dialog.show(supportFragmentManager, "del")
    }

    private fun deleteOrder(order: Order) {
        showLoading(cancelable = false)
        // Deletion uses orderId, not the id used for details, and a null value is sent as an empty
        // string.
        ApiConfig.apiService.post("driver/home/deleteParentOrder", mapOf("parentOrderId" to (order.orderId
                ?: "")).toRequestBody()).applySchedulers().subscribe(DeleteOrderSubscriber(true, this, this, this, order))
    }

    private class DeleteOrderSubscriber(private val showToast: Boolean, private val view: BaseView?, baseView: BaseView?, private val activity: OrderListActivity, private val order: Order) : RespSubscriber<JsonObject>(baseView) {
        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
        }

        override fun onSuccess(resp: JsonObject?, msg: String?) {
            Toast.makeText(activity, "删除成功", Toast.LENGTH_SHORT).show()
            // Removes the order from the local list by equality without reloading, so the page
            // counter is left as it was.
            activity.mOrders.remove(order)
            activity.orderAdapter.notifyDataSetChanged()

        }

        /**
         * Returns the flag passed to the constructor, which is true in every call shown here.
         */
        override fun showToast(): Boolean = showToast
    }

    private class OrderDetailSubscriber(private val showToast: Boolean, private val view: BaseView?, baseView: BaseView?, private val activity: OrderListActivity, private val type: Int, private val order: Order) : RespSubscriber<Order>(baseView) {
        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
        }

        override fun onSuccess(detail: Order?, msg: String?) {
            // When detail is null, nothing happens beyond RespSubscriber's own handling.
            if (detail != null) {
                if (type == 1) {
                    activity.startActivity<PassengersActivity>(
                            "data" to detail)
                } else {
                    when (detail.state) {
                        // these states open the finished-order detail with the fetched detail
                        8, 9, 21, 22, 20, 15 -> {
                            // Opened with request code 1 so that onActivityResult refreshes the
                            // list when the user returns.
                            if (activity.moduleId == "2")
                                activity.startActivityForResult<OrderFinishedDetailActivity>(1,
                                        "data" to detail)
                        }
                        else -> {
                            if (activity.moduleId == "2")
                                activity.startActivityForResult<OrderDetailActivity>(1,
                                        "data" to detail)
                        }
                    }
                }

            }
        }

        override fun showToast(): Boolean = showToast
    }

    override fun onRequestFinish() {
        super.onRequestFinish()
        // Runs when any request finishes, including detail and delete requests, so the refresh
        // spinner always stops.
        mSwipeRefreshLayout.setRefreshing(false)
    }

    /**
     * The page counter starts at 1. It is reset by onRefresh, raised before each load-more, and
     * lowered again by the list subscriber when a page fails or is empty.
     */
    private var page = 1
    override fun onRefresh() {
        page = 1
        getData()
    }

    private class OrderListSubscriber(private val showToast: Boolean, private val view: BaseView?, baseView: BaseView?, private val activity: OrderListActivity) : RespSubscriber<ArrayList<Order>>(baseView) {
        override fun onError(code: Int, msg: String) {
            // A failed load-more gives its page back, so the next one asks for it again.
            if (activity.page > 1) activity.page--
            super.onError(code, msg)
        }

        override fun onSuccess(list: ArrayList<Order>?, msg: String?) {
            // Clearing only on page 1 makes a refresh replace the list while later pages are
            // appended.
            if (activity.page == 1) {
                activity.mOrders.clear()
            }
            if (list.isNullOrEmpty()) {
                if (activity.page == 1)
                    activity.mSwipeRefreshLayout.loadMoreText = "还没有服务过订单"
                else {
                    // For example, if page 3 comes back empty the counter drops to 2, so the next
                    // load-more asks for page 3 again.
                    activity.page--
                    activity.mSwipeRefreshLayout.loadMoreText = "没有更多了"
                }
            } else {
                activity.mOrders.addAll(list)
            }
            activity.orderAdapter.notifyDataSetChanged()
        }

        override fun showToast(): Boolean = showToast
    }

    override fun onLoadMore() {
        // The counter is raised before the request, so getData sends the next page number.
        page++
        getData()
    }
}
