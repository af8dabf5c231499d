/*
 * Shows a driver's carpool trip, which is a TripOrder holding several passenger Orders, and lets
 * the driver switch between passengers, call or chat with them, and cancel. Unfinished orders
 * (state below 8) are copied into mOrders, one becomes currentOrder, and refreshUI draws it along
 * with a passenger grid and a TripFragment. Push messages for cancels and new passengers, and chat
 * messages, arrive through listeners that are registered in onCreate and removed in onDestroy.
 * Cancels and new passengers trigger a server reload of the trip, while batchArrived, onFinishTrip
 * and the cancel dialog close the screen with RESULT_OK.
 */
package cn.torvotra.wydriver.ui.express_car

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import cn.torvotra.wydriver.R
import cn.torvotra.wydriver.application.MApplication
import cn.torvotra.wydriver.behavior.SheetBehavior
import cn.torvotra.wydriver.endpoint.ApiConfig
import cn.torvotra.wydriver.models.Order
import cn.torvotra.wydriver.models.Passenger
import cn.torvotra.wydriver.models.PushOrder
import cn.torvotra.wydriver.models.TripOrder
import cn.torvotra.wydriver.ui.ChatActivity
import cn.torvotra.wydriver.ui.express_car.adapters.OrderPassengerAdapter
import cn.torvotra.wydriver.ui.express_car.chat.TripFragment
import cn.torvotra.wydriver.ui.taxi.CancelFeeSubscriber
import cn.torvotra.wydriver.ui.taxi.OrderInfoSubscriber
import cn.torvotra.wydriver.ui.user.dialogs.ClearConfirmDialog
import cn.torvotra.wydriver.utils.toRequestBody
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.StyleBuilder
import cn.kt.baselib.utils.callPhone
import cn.kt.baselib.utils.format
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.hide
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.visible
import cn.map.amaplib.util.TTSController
import com.google.gson.Gson
import com.hyphenate.EMMessageListener
import com.hyphenate.chat.EMClient
import com.hyphenate.chat.EMMessage
import kotlinx.android.synthetic.main.activity_order_detail.*
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.support.v4.withArguments
import org.json.JSONObject

class OrderDetailActivity: TitleActivity(), EMMessageListener {
    private val sheetBehavior by lazy { SheetBehavior.from(fl_top) }
    // 高德语音播报
    private val ttsController: TTSController by lazy { TTSController.getInstance(this) }
    /**
     * The trip being shown; it is replaced by batchArrived, and getData rebuilds mOrders from its
     * orderList.
     */
    private var order = TripOrder()
    /**
     * The trip's unfinished passenger orders, in orderList order; the passenger grid positions
     * index into this list.
     */
    private val mOrders = ArrayList<Order>()
    private var currentOrder = Order()
    private val passengers = ArrayList<Passenger>()
    private val passengerAdapter by lazy { OrderPassengerAdapter(passengers) }

    // 推送：乘客取消订单(cancel)、新乘客加入行程(newOrder)
    private val pushListener: (String) -> Unit = {
        val push = JSONObject(it)
        when (push.optString("code")) {
            "cancel" -> onOrderCanceled(JSONObject(push.optString("data")).optString("orderId"))
            "newOrder" -> onNewOrderComing(Gson().fromJson(push.optString("data"), PushOrder::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_detail)
        // 保持屏幕常亮
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Expands the sheet once after the first layout pass, then unregisters so later layouts do
        // not expand it again.
        fl_top.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener{
            override fun onGlobalLayout() {
                sheetBehavior.expand()
                // 避免重复回调
                fl_top.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
        sheetBehavior.setBottomSheetCallback(object:SheetBehavior.SheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {}
            // tv_panel's handler also expands the sheet from the hidden state.
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // Only the expanded and collapsed states swap the arrow; hidden and dragging
                // states leave the current icon as it is.
                when(newState) {
                    SheetBehavior.STATE_EXPANDED -> {
                        tv_panel.setImageResource(R.mipmap.arrow_up_black)
                    }
                    SheetBehavior.STATE_COLLAPSED -> {
                        tv_panel.setImageResource(R.mipmap.arrow_down_black)
                    }
                }
            }
        })
        // The sheet can be swiped to hidden; tv_panel then treats hidden like collapsed and
        // expands it.
        sheetBehavior.isHideable = true

        tv_chat.setOnClickListener {
            // 聊天
            startActivity<ChatActivity>("id" to (currentOrder.easemobId ?: ""))
        }

        tv_call_phone.setOnClickListener {
            // 电话沟通
            val phone = when {
                // Picks the first non-empty number among secretPhone, linkphone and phone, and
                // falls back to an empty string.
                !currentOrder.secretPhone.isNullOrEmpty() -> currentOrder.secretPhone ?: ""
                !currentOrder.linkphone.isNullOrEmpty() -> currentOrder.linkphone ?: ""
                else -> currentOrder.phone ?: ""
            }
            callPhone(phone)
        }

        // 防止穿透点击
        fl_top.setOnClickListener { }

        // Any state other than expanded, including hidden, expands the sheet; expanded collapses
        // it.
        tv_panel.setOnClickListener { if (sheetBehavior.state != SheetBehavior.STATE_EXPANDED) sheetBehavior.expand()
                else sheetBehavior.collapsed()
        }

        // 取消订单
        tv_right.setOnClickListener {
            when(currentOrder.state) {
                // Cancelling is only offered while the passenger has not been picked up (states 3
                // to 5), which matches where refreshUI shows tv_right; clicks in other states do
                // nothing.
                3, 4, 5 -> showCancelDialog()
            }
        }

        // Wraps the single order passed in "data" in a new TripOrder built from its orderId. If
        // orderList is null, the order is not added and mOrders stays empty.
        order = (intent.getSerializableExtra("data") as Order).run {
            TripOrder(orderId).apply {
               orderList?.add(this@run)
            }
        }

        // 初始化TTS
        ttsController.init()

        // 多位乘客时，点选乘客切换当前订单
        rv_passengers.layoutManager = GridLayoutManager(this, 4)
        rv_passengers.adapter = passengerAdapter
        // Positions match mOrders because refreshUI builds passengers from mOrders in the same
        // order.
        passengerAdapter.setOnItemClickListener { _, position -> changePassenger(position) }

        getData()
        // Both listeners stay registered until onDestroy removes them.
        EMClient.getInstance().chatManager().addMessageListener(this)
        (application as MApplication).addPushListener(pushListener)
    }

    /**
     * Selects the current passenger before the new TripFragment is committed, so refreshUI can
     * only update a fragment that is already attached. commitAllowingStateLoss lets a reload run
     * after the state has been saved.
     */
    private fun getData() {
        mOrders.clear()

        order.orderList?.forEach {
            // A null state counts as 0 and is kept; for example, state 7 stays and state 8
            // (finished) is dropped.
            if ((it.state ?: 0) < 8)
                mOrders.add(it)
        }

        getFirstUnFinishOrder()
        val tripFragment = TripFragment.newInstance(order)
        supportFragmentManager.beginTransaction().replace(R.id.fl_container, tripFragment, "trip").commitAllowingStateLoss()
    }

    // 收到push推送,新的乘客加入行程
    fun onNewOrderComing(pushOrder: PushOrder) {
        ttsController.speak("有新的乘客加入本次行程，请在约定时间内接送乘客。")
        // Reloads the whole trip by its id; the result is handled by OrderInfoSubscriber.
        getOrderDetail(order.id ?: "", pushOrder.orderId)
    }

    // 乘客取消订单
    fun onOrderCanceled(orderId: String) {
        // 当前乘客取消订单
        if (currentOrder.orderId == orderId) {
            // The order leaves mOrders at once; when passengers remain, the trip is reloaded so
            // order.orderList and the fragment follow the cancel.
            mOrders.remove(currentOrder)
            // 没有剩余订单时结束行程，否则切换到下一个未完成的订单
            if (mOrders.isEmpty()) {
                ttsController.speak("乘客已取消订单！行程已结束")
                // A dialog with only a confirm button; choosing it (which == 1) ends the screen
                // with RESULT_OK.
                val dialog = ClearConfirmDialog().withArguments("showLeft" to false, "msg" to "乘客已取消订单！行程已结束!")
                dialog.setCallback { which, _ ->
                    when (which) {
                        1 -> {
                            setResult(Activity.RESULT_OK)
                            finish()
                        }
                    }
                }
                dialog.show(supportFragmentManager, "cd")
            } else {
                ttsController.speak("当前乘客已取消订单，请前往接送下一个乘客")
                // Moves currentOrder to the first remaining unfinished order before the reload.
                getFirstUnFinishOrder()
                getOrderDetail(order.id ?: "", null)
            }
        } else {
            var index = -1
            for (i in 0 until mOrders.size) {
                if (mOrders[i].orderId == orderId) {
                    index = i
                    break
                }
            }
            // A cancel for an order not in mOrders (already removed or finished) produces no
            // speech and no reload.
            if (index != -1) {
                mOrders.removeAt(index)
                ttsController.speak("有乘客取消订单了，请留意行程情况！")
                getOrderDetail(order.id ?: "", null)
            }
        }
    }


    fun batchArrived(tripOrder: TripOrder, type: Int) {
        // Type 1 closes the screen; any other type adopts the returned trip and rebuilds the
        // passenger list and the fragment.
        when(type) {
            1 -> {
               setResult(Activity.RESULT_OK)
                finish()
            }
            else -> {
                order = tripOrder
                getData()
            }
        }
    }

    fun onFinishTrip() {
        // Uses currentOrder's id, so this must run before currentOrder changes.
        startActivity<OrderFinishedDetailActivity>("id" to currentOrder.orderId, "type" to 1)
        setResult(Activity.RESULT_OK)
        finish()
    }

    // 根据当前订单刷新界面
    fun refreshUI(refreshAll: Boolean = true) {
        // States not listed here (for example 0 to 2, or 9 to 14) leave the title and tv_right
        // unchanged.
        when(currentOrder.state) {
            3 -> {
                tv_right.text = "取消订单"
                tv_right.visible()
                setTitle("等待服务")
            }
            4 -> {
                tv_right.text = "取消订单"
                tv_right.visible()
                setTitle("去接乘客")
            }
            5 -> {
                tv_right.text = "取消订单"
                tv_right.visible()
                setTitle("等候乘客")
            }
            6, 7 -> {
                tv_right.gone()
                setTitle("服务中")
            }
            8, 15 -> {
                setTitle("订单详情")
                tv_right.gone()
            }
        }
        
        // With refreshAll false, only the title and the cancel button are updated.
        if (!refreshAll) return
        
        headView.setImageURI(currentOrder.avatar)
        tv_name.text = currentOrder.nickName
        tv_name.isSelected = currentOrder.gender == "女"
        // Shows the last four digits, for example "13812345678" gives "5678"; a shorter number is
        // shown whole, and a null number gives "".
        val tel = currentOrder.phone?.run {
            if (length >=4) {
                substring(length - 4, length)
            } else {
                currentOrder.phone
            }
        } ?: ""
        tv_user_info.text = "尾号$tel   ${currentOrder.orderCount}次乘车"
        tv_time.text = currentOrder.parseTime()
        tv_start_address.text = currentOrder.depAddress
        tv_end_address.text = currentOrder.destAddress
        val price = "${currentOrder.money.format()}元"
        // The last character, the "元" unit, is colored color_33 and sized 14.
        tv_price.text = StyleBuilder(price).setColor(this, price.length -1, price.length, R.color.color_33).setSize(price.length -1, price.length, 14).build()

        val remark = currentOrder.mark
        if (remark.isNullOrEmpty())
            tv_remark.hide()
        else {
            tv_remark.visible()
            tv_remark.text = currentOrder.mark
        }

        passengers.clear()
        // Selection uses identity (===), so only the exact instance held in currentOrder is
        // highlighted.
        mOrders.mapTo(passengers) { passengerOrder -> Passenger(passengerOrder.avatar, passengerOrder.nickName).apply { isSelected = passengerOrder === currentOrder } }
        // The grid is only shown when more than one passenger is on the trip.
        if (mOrders.size > 1) rv_passengers.visible() else rv_passengers.gone()
        passengerAdapter.notifyDataSetChanged()

        // 如果TripFragment已添加，则更新其订单
        val tripFragment = supportFragmentManager.findFragmentByTag("trip")
        if (tripFragment is TripFragment){
            tripFragment.updateOrder(currentOrder)
        }

        refreshChatCount()
    }

    // 行程已结束时隐藏计数
    private fun refreshChatCount() {
        // Only hides the count once the trip reaches state 8 or above; nothing here ever shows it
        // again.
        if ((order.state ?: 0) >= 8) {
            tv_count.gone()
        }
    }

    fun onStartTrip() {
        // 批量接客
        mOrders.forEach { if (it.state == 6) it.state = 7 }
        order.orderList?.forEach { if (it.state == 6) it.state = 7 }
    }

    // 获取订单详情
    private fun getOrderDetail(id: String, newOrderId: String?) {
        // The blocking dialog cannot be dismissed while the request is in flight.
        showDialog(canCancel = false)
        val params = mapOf("orderId" to id).toRequestBody()
        ApiConfig.apiService.post("ec/driver/getOrderInfo", params).applySchedulers().subscribe(OrderInfoSubscriber(true, this,this,this))
    }

    // 取消订单
    private fun showCancelDialog() {
        showDialog(canCancel = false)
        val orderId = currentOrder.orderId ?: ""
        // Asks the server to estimate the cancel fee for a driver-side cancel; CancelFeeSubscriber
        // handles what follows.
        val params = mapOf("orderId" to orderId, "isCancelDriver" to "1").toRequestBody()
        ApiConfig.apiService.post("ec/userOrder/imputedCancelMoney", params).applySchedulers().subscribe(CancelFeeSubscriber(true, this,this,this, orderId))
    }

    private fun getFirstUnFinishOrder() {
        // If no order is unfinished, currentOrder keeps its previous value.
        if (mOrders.isEmpty()) return
        // 选中开头一条没完成的订单,更新当前订单
        var index = -1
        for (i in 0 until mOrders.size) {
            if (mOrders[i].state ?: 0 < 8) {
                index = i
                break
            }
        }

        if (index != -1) {
            changePassenger(index)
        }
    }

    private fun changePassenger(position: Int) {
        // Throws if position is outside mOrders.
        currentOrder = mOrders[position]
        refreshUI()
    }

    override fun onResume() {
        super.onResume()
        refreshChatCount()
    }

    override fun onMessageRead(messages: MutableList<EMMessage>?) {
    }

    override fun onCmdMessageReceived(messages: MutableList<EMMessage>?) {
    }

    override fun onMessageChanged(message: EMMessage?, change: Any?) {
    }

    override fun onMessageDelivered(messages: MutableList<EMMessage>?) {
    }

    override fun onMessageRecalled(messages: MutableList<EMMessage>?) {
    }

    override fun onMessageReceived(messages: MutableList<EMMessage>?) {
        // Chat callbacks may arrive off the main thread, so the view update is posted to the UI
        // thread.
        runOnUiThread {
            refreshChatCount()
        }
    }

    override fun onDestroy() {
        // Both listeners are removed here so the push and chat sources no longer hold this
        // activity.
        EMClient.getInstance().chatManager().removeMessageListener(this)
        (application as MApplication).removePushListener(pushListener)
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 1 returning RESULT_OK means the trip ended, so the finished-order screen is
        // opened.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            // 行程结束，打开已完成订单详情
            onFinishTrip()
        }

    }
}
