/*
 * The driver home screen. On create it wires the navigation buttons and logout, asks for location
 * permission, and calls reloadData. reloadData posts the vehicle-info and order-list requests, and
 * both run again on every restart. A tap on the work-state button posts the opposite of workState.
 * A tap on an order fetches its detail from the express or taxi path, chosen by userModule. The
 * order list is shared with OrderAdapter, and an adapter observer keeps the empty view in step.
 */
package cn.torvotra.wydriver.ui

import android.Manifest
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import cn.torvotra.wydriver.R
import cn.torvotra.wydriver.application.MApplication
import cn.torvotra.wydriver.endpoint.ApiConfig
import cn.torvotra.wydriver.models.Order
import cn.torvotra.wydriver.ui.express_car.adapters.OrderAdapter
import cn.torvotra.wydriver.ui.taxi.TCOrderListActivity
import cn.torvotra.wydriver.ui.user.LoginActivity
import cn.torvotra.wydriver.ui.user.MyPhoneActivity
import cn.torvotra.wydriver.ui.user.MyWalletActivity
import cn.torvotra.wydriver.utils.clearLoginInfo
import cn.torvotra.wydriver.utils.toRequestBody
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.visible
import com.tbruyelle.rxpermissions2.RxPermissions
import com.tencent.mmkv.MMKV
import org.jetbrains.anko.startActivity
import cn.torvotra.wydriver.ui.express_car.OrderListActivity as ECOrderListActivity

class MainActivity : TitleActivity() {
    /**
     * Read once per activity instance, so only a new activity sees a later login.
     */
    private val userId by lazy { MMKV.defaultMMKV().decodeString("userId") }
    /** "2" 快车，其余出租车 */
    val orderType: String? by lazy { MMKV.defaultMMKV().decodeString("userModule") }
    /**
     * 1 shows the 收车 label and 0 the 出车 label. The toggle sends 1 - workState, so 0 sends "1" and
     * 1 sends "0".
     */
    var workState = 0
    val orderList = ArrayList<Order>()
    /**
     * Wraps orderList itself, so changes to the list appear after a notify call on the adapter.
     */
    val orderAdapter by lazy { OrderAdapter(orderList) }
    /** 未读消息角标 */
    val unreadView: View by lazy { findViewById<View>(R.id.v_unread) }
    private val tvWorkState by lazy { findViewById<TextView>(R.id.tv_work_state) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        title = getString(R.string.app_name)
        backView.gone()
        tv_right.text = "退出登录"
        tv_right.setOnClickListener {
            clearLoginInfo()
            startActivity<LoginActivity>()
            finish()
        }
        findViewById<RecyclerView>(R.id.rv_order).run {
            layoutManager = LinearLayoutManager(this@MainActivity)
            adapter = orderAdapter
        }
        // The position indexes orderList directly, which assumes the adapter shows the list
        // unchanged.
        orderAdapter.setOnItemClickListener { _, position -> getOrderDetail(orderList[position]) }
        orderAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            // Only onChanged is overridden, so notifyDataSetChanged updates the empty view but
            // item-range notifications do not.
            override fun onChanged() = refreshEmptyState()
        })
        findViewById<View>(R.id.tv_history).setOnClickListener {
            if (orderType == "2") startActivity<ECOrderListActivity>() else startActivity<TCOrderListActivity>()
        }
        findViewById<View>(R.id.tv_message).setOnClickListener { startActivity<MessageCenterActivity>() }
        findViewById<View>(R.id.tv_wallet).setOnClickListener { startActivity<MyWalletActivity>() }
        findViewById<View>(R.id.tv_my_phone).setOnClickListener { startActivity<MyPhoneActivity>() }
        tvWorkState.setOnClickListener {
            showDialog()
            ApiConfig.apiService.post("driver/home/workState", mapOf("driverId" to userId, "workState" to "${1 - workState}").toRequestBody())
                .applySchedulers()
                .subscribe(WorkStateToggleSubscriber(true, this, this, this))
        }
        // MApplication already starts location at launch. This call retries once the permission is
        // granted and does nothing if it is refused.
        RxPermissions(this).request(Manifest.permission.ACCESS_FINE_LOCATION).subscribe {
            if (it) (application as MApplication).startLocation()
        }
        showDialog()
        reloadData()
    }

    /** 车辆信息、统计与进行中的订单 */
    fun reloadData() {
        ApiConfig.apiService.post("driver/home/info", mapOf("driverId" to userId).toRequestBody())
            .applySchedulers()
            .subscribe(VehicleInfoSubscriber(true, this, this, this))
        ApiConfig.apiService.post("driver/home/orderList", mapOf("driverId" to userId).toRequestBody())
            .applySchedulers()
            .subscribe(OrderListSubscriber(true, this, this, this))
    }

    /** 未读消息数 */
    fun refreshCounts() {
        ApiConfig.apiService.post("driver/message/unreadCount", mapOf("driverId" to userId).toRequestBody())
            .applySchedulers()
            .subscribe(ViewVisibilitySubscriber(false, this, this, this, this))
    }

    fun refreshEmptyState() {
        findViewById<View>(R.id.tv_empty).run { if (orderList.isEmpty()) visible() else gone() }
    }

    fun refreshWorkStateView() {
        // The label names the action to take next.
        tvWorkState.text = if (workState == 1) "收车" else "出车"
    }

    private fun getOrderDetail(order: Order) {
        showDialog()
        // A null order id is sent as an empty string.
        ApiConfig.apiService.post(if (orderType == "2") "ec/driver/getOrderInfo" else "tc/driver/getOrderInfo",
            mapOf("orderId" to order.id.orEmpty()).toRequestBody())
            .applySchedulers()
            .subscribe(OrderDetailSubscriber(true, this, this, this))
    }

    /** 从订单、消息等页面返回时刷新 */
    override fun onRestart() {
        // Uses onRestart, not onResume, so the first start does not repeat the load that onCreate
        // already made.
        super.onRestart()
        reloadData()
    }
}
