/*
 * Shows the driver's orders in a paged, pull-to-refresh list and lets the driver open or delete
 * them. getData fills the shared mOrders list for the current page. page starts at 1: onRefresh
 * resets it to 1 and onLoadMore advances it. Tapping a row fetches the full order and opens a
 * detail screen chosen by its state, and returning from that screen reloads page 1. A long press
 * asks for confirmation, then deletes the order on the server and removes it from the list.
 */
package cn.torvotra.wydriver.ui

import android.content.Intent
import android.os.Bundle
import android.support.v4.view.ViewCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import cn.torvotra.wydriver.R
import cn.torvotra.wydriver.models.Order
import cn.torvotra.wydriver.endpoint.ApiConfig
import cn.torvotra.wydriver.endpoint.RespSubscriber
import cn.torvotra.wydriver.ui.express_car.OrderDetailActivity
import cn.torvotra.wydriver.ui.express_car.OrderFinishedDetailActivity
import cn.torvotra.wydriver.ui.express_car.PassengersActivity
import cn.torvotra.wydriver.ui.user.adapter.OrderAdapter
import cn.torvotra.wydriver.ui.user.dialogs.ClearConfirmDialog
import cn.torvotra.wydriver.utils.toRequestBody
import cn.kt.baselib.activity.TitleActivity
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
     * Backing list for the adapter; each change to it is followed by notifyDataSetChanged so the
     * rows match.
     */
    private val mOrders = ArrayList<Order>()
    private var page = 1
    private val orderAdapter by lazy {
        OrderAdapter(mOrders)
    }
    /**
     * Read lazily on the first getData, so a value stored later is not seen by this screen.
     */
    private val userId by lazy { MMKV.defaultMMKV().decodeString("userId") }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_list)
        setTitle("订单")
        ViewCompat.setElevation(toolbar, dip(5).toFloat())
        mSwipeRefreshLayout.setLayoutManager(LinearLayoutManager(this))
        mSwipeRefreshLayout.setOnRefreshListener(this)
        mSwipeRefreshLayout.setAdapter(orderAdapter)
        // The tapped row's data is not shown directly; its order is fetched again from the server
        // before any screen opens.
        orderAdapter.setOnItemClickListener { _, position ->
            getOrderDetail(mOrders[position])
        }
        // Uses the extension at the end of this file, which looks up the inner RecyclerView of the
        // layout.
        mSwipeRefreshLayout.setOnItemLongClickListener { showDeleteDialog(mOrders[it]) }
        showLoading()
        getData()
    }

    /**
     * Requests 20 orders for the current page. Page 1 replaces the list and later pages append to
     * it. For example, if page 3 comes back empty, page drops back to 2 and the "no more" text is
     * shown.
     */
    private fun getData() {
        val params = mapOf(
            "current" to page.toString(),
            "driverId" to userId,
            "size" to "20"
        )
        ApiConfig.apiService.request("ec/driver/getOrderList", params.toRequestBody())
            .applySchedulers()
            .subscribe(object : RespSubscriber<ArrayList<Order>>(this) {
                override fun onSuccess(resp: ArrayList<Order>?, msg: String?) {
                    // The list is cleared only inside onSuccess, so a failed refresh keeps the
                    // rows already shown.
                    if (page == 1)
                        mOrders.clear()
                    // A null reply counts as empty, so the non-null assertion below holds.
                    if (resp.isNullOrEmpty().not())
                        mOrders.addAll(resp!!)
                    else if (page == 1)
                        mSwipeRefreshLayout.setLoadMoreText("还没有服务过订单")
                    else {
                        page--
                        mSwipeRefreshLayout.setLoadMoreText("没有更多了")
                    }
                    orderAdapter.notifyDataSetChanged()
                }

                override fun showToast(): Boolean = true

                override fun onError(code: Int, msg: String) {
                    // A failed load-more gives its page back, so the next one asks for it again.
                    if (page > 1) page--
                    super.onError(code, msg)
                }
            })
    }

    /**
     * The only call here passes no type, so the PassengersActivity branch is reached only by
     * callers that pass 1.
     */
    private fun getOrderDetail(order: Order, type: Int = 0) {
        showLoading(cancelable = false)
        // A missing id is sent as an empty string rather than skipping the request.
        val orderId = order.id ?: ""
        val params = mapOf("orderId" to orderId)
        ApiConfig.apiService.request("ec/driver/getOrderInfo", params.toRequestBody())
            .applySchedulers()
            .subscribe(object : RespSubscriber<Order>(this) {
                override fun onSuccess(resp: Order?, msg: String?) {
                    resp?.let {
                        if (type == 1)
                            startActivity<PassengersActivity>("data" to it)
                        else {
                            // these states open the finished-order detail screen
                            if (it.state == 8 || it.state == 9 || it.state == 21 || it.state == 22 || it.state == 20 || it.state == 15) {
                                // Request code 1 makes onActivityResult reload the list when the
                                // detail screen closes.
                                startActivityForResult<OrderFinishedDetailActivity>(1, "data" to it)
                            } else
                                startActivityForResult<OrderDetailActivity>(1, "data" to it)
                        }
                    }
                }

                override fun showToast(): Boolean = true

                override fun onError(code: Int, msg: String) {
                    super.onError(code, msg)
                }
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Reloads for any result code, including a cancelled return.
        if (requestCode == 1)
            onRefresh()
    }

    private fun showDeleteDialog(order: Order) {
        val dialog = ClearConfirmDialog()
        dialog.withArguments(
            "msg" to "您确定要删除该订单记录么？删除不可恢复！"
        )
        // Only which == 1 deletes; any other value just closes the dialog.
        dialog.setCallback { which, _ ->
            if (which == 1)
                deleteOrder(order)
        }
        dialog.show(supportFragmentManager, "del")
    }

    private fun deleteOrder(order: Order) {
        // Deletion sends orderId as the parent order key, while getOrderDetail sends id.
        val orderId = order.orderId ?: ""
        showLoading(cancelable = false)
        val params = mapOf("parentOrderId" to orderId)
        ApiConfig.apiService.request("driver/home/deleteParentOrder", params.toRequestBody())
            .applySchedulers()
            .subscribe(object : RespSubscriber<JsonObject>(this) {
                override fun onSuccess(resp: JsonObject?, msg: String?) {
                    Toast.makeText(this@OrderListActivity, "删除成功", Toast.LENGTH_SHORT).show()
                    // The row is removed locally rather than reloaded, so page and the other
                    // loaded rows stay as they are.
                    mOrders.remove(order)
                    orderAdapter.notifyDataSetChanged()
                }

                override fun showToast(): Boolean = true

                override fun onError(code: Int, msg: String) {
                    super.onError(code, msg)
                }
            })
    }

    /**
     * Runs after every request on this screen, including detail and delete requests, and stops the
     * refresh spinner.
     */
    override fun onRequestFinish() {
        super.onRequestFinish()
        mSwipeRefreshLayout.setRefreshing(false)
    }

    override fun onRefresh() {
        page = 1
        getData()
    }

    /**
     * The page is advanced before the request. An empty reply or an error undoes this.
     */
    override fun onLoadMore() {
        page++
        getData()
    }
}

/** Long-pressing a row of the list hands its position to [l] (the order lists delete a row this way). */
internal fun SwipeRefreshRecyclerLayout.setOnItemLongClickListener(l: (Int) -> Unit) {
    // Depth-first search that returns the view itself if it is a RecyclerView, otherwise the first
    // one among its descendants.
    fun find(v: View): RecyclerView? = v as? RecyclerView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().mapNotNull { find(g.getChildAt(it)) }.firstOrNull() }
    // Without a RecyclerView nothing is registered and long presses do nothing.
    val rv = find(this) ?: return
    rv.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
        // The listener is attached each time a row view attaches, so recycled views get it too.
        // The adapter position is read at press time, so it follows the row's current binding.
        // Returning true consumes the press.
        override fun onChildViewAttachedToWindow(view: View) = view.setOnLongClickListener { l(rv.getChildAdapterPosition(view)); true }
        override fun onChildViewDetachedFromWindow(view: View) {}
    })
}
