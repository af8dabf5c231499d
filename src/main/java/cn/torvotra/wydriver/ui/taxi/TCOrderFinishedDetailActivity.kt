/*
 * Shows the fee breakdown of a finished or canceled order. onCreate picks one of three paths. With
 * no Order extra it loads by id. A tc screen opened with type 1 first completes the trip on the
 * server and then reloads. Otherwise it renders the passed Order at once. Every path ends in show,
 * which rebuilds the fee list from scratch, and subclasses change module to send getOrderInfo
 * through another prefix.
 */
package cn.torvotra.wydriver.ui.taxi

import android.app.Activity
import android.os.Bundle
import android.widget.TextView
import cn.torvotra.wydriver.R
import cn.torvotra.wydriver.endpoint.ApiConfig
import cn.torvotra.wydriver.endpoint.RespSubscriber
import cn.torvotra.wydriver.models.Order
import cn.torvotra.wydriver.ui.ChatActivity
import cn.torvotra.wydriver.utils.toRequestBody
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.format
import com.google.gson.JsonObject
import kotlinx.android.synthetic.main.activity_order_finished_detail.*
import org.jetbrains.anko.startActivity

/**
 * 已完成/已取消订单的费用明细。"data" = Order，或 "id" + "type"；行程中送达乘客时（"data" + "type" 1）
 * 先在服务端结束行程（tc/driverOrder/completeTheTravel），返回 RESULT_OK。
 */
open class TCOrderFinishedDetailActivity : TitleActivity() {
    /** 接口前缀：出租车 tc，快车 ec */
    open val module = "tc"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_finished_detail)
        setTitle("订单详情")
        val order = intent.getSerializableExtra("data") as Order?
        when {
            order == null -> load(intent.getStringExtra("id") ?: "")
            // The module check limits completion to tc. A subclass with another module renders the
            // passed order directly, even when type is 1.
            module == "tc" && intent.getIntExtra("type", 0) == 1 -> complete(order)
            else -> show(order)
        }
    }

    private fun complete(order: Order) {
        showDialog(cancelable = false)
        ApiConfig.apiService.post("tc/driverOrder/completeTheTravel", mapOf("orderId" to (order.orderId ?: "")).toRequestBody())
            .applySchedulers()
            .subscribe(object : RespSubscriber<JsonObject>(this) {
                override fun onSuccess(resp: JsonObject?, msg: String?) {
                    // RESULT_OK is set as soon as the server confirms, before the reload, so the
                    // caller learns of the completion even if the reload then fails.
                    setResult(Activity.RESULT_OK)
                    load(order.orderId ?: "")
                }
            })
    }

    private fun load(id: String) {
        showDialog()
        ApiConfig.apiService.post("$module/driver/getOrderInfo", mapOf("orderId" to id).toRequestBody())
            .applySchedulers()
            .subscribe(object : RespSubscriber<Order>(this) {
                override fun onSuccess(resp: Order?, msg: String?) {
                    resp?.let { show(it) }
                }
            })
    }

    open fun show(order: Order) {
        tv_state.text = order.stateStr()
        tv_start_address.text = order.depAddress
        tv_end_address.text = order.destAddress
        // Old rows are removed first, so a second call to show replaces the list instead of
        // stacking onto it.
        ll_fee.removeAllViews()
        // Rows with a null or zero amount are dropped, except 实付金额, which always shows. The coupon
        // is negated so it reads as a deduction; for example, couponMoney 5.0 is listed as -5.0.
        listOf("起步价" to order.startFee,
            "里程费（${order.orderKm}公里）" to order.orderFee,
            "时长费（${order.orderTimeMin}分钟）" to order.orderTimeFee,
            "远途费（${order.orderLongKm}公里）" to order.orderLongFee,
            "夜间里程费" to order.orderNightKmFee,
            "夜间时长费" to order.orderNightTimeFee,
            "等待费（${order.orderWaitMin}分钟）" to order.orderWaitFee,
            "优惠券" to order.couponMoney?.let { -it },
            "取消费" to order.cancelMoney,
            "订单金额" to order.money,
            "实付金额" to order.payMoney
        ).filter { (it.second ?: 0.0) != 0.0 || it.first == "实付金额" }.forEach { (name, money) ->
            ll_fee.addView(TextView(this).apply { text = "$name    ${money.format()}元" })
        }
        if (!order.reason.isNullOrEmpty()) ll_fee.addView(TextView(this).apply { text = "取消原因    ${order.reason} ${order.reasonMark.orEmpty()}" })
        tv_chat.setOnClickListener { startActivity<ChatActivity>("id" to (order.easemobId ?: ""), "type" to 1) }
    }
}
