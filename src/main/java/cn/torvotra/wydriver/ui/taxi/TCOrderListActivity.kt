/*
 * Lists the driver's taxi orders with pull-to-refresh and load-more, opens the detail on a tap and
 * asks before deleting on a long press. Each request posts a mapped body through
 * HttpManager.apiService. Its subscriber then writes back into mOrders, page and orderAdapter,
 * which are internal so those subscribers can reach them. A loading dialog is shown before the
 * first load, a detail fetch or a delete. Coming back from a screen started with request code 1
 * reloads the list from page 1.
 */
package cn.torvotra.wydriver.ui.taxi

import android.content.Intent
import android.os.Bundle
import android.support.v4.view.ViewCompat
import android.support.v7.widget.LinearLayoutManager
import cn.torvotra.wydriver.R
import cn.torvotra.wydriver.models.Order
import cn.torvotra.wydriver.net.HttpManager
import cn.torvotra.wydriver.ui.setOnItemLongClickListener
import cn.torvotra.wydriver.ui.taxi.adapter.TCOrderAdapter
import cn.torvotra.wydriver.ui.user.dialogs.ClearConfirmDialog
import cn.torvotra.wydriver.utils.toRequestBody
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.view.SwipeRefreshRecyclerLayout
import kotlinx.android.synthetic.main.activity_order_list.*
import org.jetbrains.anko.dip
import org.jetbrains.anko.support.v4.withArguments

class TCOrderListActivity : TitleActivity(), SwipeRefreshRecyclerLayout.OnRefreshListener {

    /**
     * Backing list shared with orderAdapter. The subscribers change it and then call
     * notifyDataSetChanged.
     */
    internal val mOrders = arrayListOf<Order>()

    internal val orderAdapter by lazy { TCOrderAdapter(mOrders) }

    /**
     * 1-based page number sent as "current". onLoadMore raises it before the request, and
     * LoadOrdersSubscriber lowers it again when a later page comes back empty or fails.
     */
    internal var page = 1

    /**
     * Read from MMKV only on first use, so a later change to the stored id is not seen by this
     * activity.
     */
    private val userId by lazy(UserIdProvider)

    private val moduleId by lazy(UserModuleProvider)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_list)
        setTitle("订单")
        ViewCompat.setElevation(getTitleBar(), dip(5).toFloat())
        mSwipeRefreshLayout.layoutManager = LinearLayoutManager(this)
        mSwipeRefreshLayout.setOnRefreshListener(this)
        mSwipeRefreshLayout.adapter = orderAdapter
        // position indexes mOrders directly, because the adapter is built over the same list.
        orderAdapter.setOnItemClickListener { _, position ->
            val order = mOrders[position]
            getOrderDetail(order)
        }
        mSwipeRefreshLayout.setOnItemLongClickListener { showDeleteDialog(mOrders[it]) }
        showDialog()
        loadOrders()
    }

    private fun loadOrders() {
        // Sends page as "current", the stored user id as "driverId" and a fixed page size of 20.
        HttpManager.apiService.post("tc/driver/getOrderList", toRequestBody(mapOf(
            "current" to page.toString(),
            "driverId" to userId,
            "size" to "20"
        )))
            .applySchedulers()
            .subscribe(LoadOrdersSubscriber(true,this, this,this))
    }


    private fun getOrderDetail(order: Order, type: Int = 0) {
        showDialog(hideTab = false)
        HttpManager.apiService.post("tc/driver/getOrderInfo", toRequestBody(mapOf("orderId" to order.id.orEmpty())))
            .applySchedulers()
            .subscribe(OrderDetailSubscriber(true,this,this,this,order))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result from a screen started with code 1 reloads from page 1, whatever resultCode
        // says, so changes made there show in the list.
        if (requestCode == 1) onRefresh()
    }

    private fun showDeleteDialog(order: Order) {
        val dialog = ClearConfirmDialog()
        dialog.withArguments("msg" to "您确定要删除该订单记录么？删除不可恢复！")
        dialog.setCallback { which, _ ->
            if (which == 1) {
                deleteOrder(order)
            }
        }
        dialog.show(supportFragmentManager, "del")
    }

    private fun deleteOrder(order: Order) {
        val orderId = order.orderId
        showDialog(hideTab = false)
        // A null orderId is sent as an empty string.
        HttpManager.apiService.post("driver/home/deleteParentOrder", toRequestBody(mapOf("parentOrderId" to orderId.orEmpty())))
            .applySchedulers()
            .subscribe(DeleteOrderSubscriber(true, this,this,this, order))
    }

    override fun onRequestFinish() {
        super.onRequestFinish()
        // Stops the pull-to-refresh spinner whenever the base class reports a request as finished,
        // including detail and delete requests.
        mSwipeRefreshLayout.isRefreshing = false
    }

    override fun onRefresh() {
        // Resets to page 1 so that LoadOrdersSubscriber clears the list before adding the result.
        page = 1
        loadOrders()
    }

    override fun onLoadMore() {
        page++
        loadOrders()
    }

}
