/*
 * Shows one taxi trip that can hold several passenger orders, with a sheet panel for the selected
 * passenger, a passenger grid and a trip fragment below. The trip arrives as one Order in the
 * intent and is wrapped in a TripOrder. setupTripFragment picks out the unfinished orders and
 * chooses the current one, and refreshUI then fills the panel, grid and fragment from
 * currentOrder. Chat messages, socket pushes and the trip fragment's callbacks change orders or
 * tripOrder and then rebuild or refresh. The screen closes with RESULT_OK once the trip ends or
 * every passenger has cancelled.
 */
package cn.torvotra.wydriver.ui.taxi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.RelativeLayout
import cn.torvotra.wydriver.R
import cn.torvotra.wydriver.application.MApplication
import cn.torvotra.wydriver.behavior.SheetBehavior
import cn.torvotra.wydriver.endpoint.ApiConfig
import cn.torvotra.wydriver.models.Order
import cn.torvotra.wydriver.models.Passenger
import cn.torvotra.wydriver.models.TripOrder
import cn.torvotra.wydriver.ui.ChatActivity
import cn.torvotra.wydriver.ui.express_car.adapters.OrderPassengerAdapter
import cn.torvotra.wydriver.ui.taxi.trip.TCTripFragment
import cn.torvotra.wydriver.ui.user.dialogs.ClearConfirmDialog
import cn.torvotra.wydriver.utils.toRequestBody
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.SpanBuilder
import cn.kt.baselib.utils.callPhone
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.format
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.invisible
import cn.kt.baselib.utils.visible
import cn.map.amaplib.util.TTSController
import com.hyphenate.EMMessageListener
import com.hyphenate.chat.EMClient
import com.hyphenate.chat.EMMessage
import kotlinx.android.synthetic.main.activity_order_detail.*
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.support.v4.withArguments
import org.json.JSONObject

class TCOrderDetailActivity : TitleActivity(), EMMessageListener {

    /**
     * Lazy, so it binds to fl_top on first use, after setContentView in onCreate has inflated the
     * layout.
     */
    private val sheetBehavior: SheetBehavior<RelativeLayout> by lazy {
        SheetBehavior.from(fl_top)
    }

    /**
     * Replaced whole by batchArrived; the server reloads that fetchOrderInfo starts are handled by
     * OrderInfoSubscriber.
     */
    private var tripOrder = TripOrder()

    /**
     * Holds the unfinished orders of tripOrder. These are the same Order objects, not copies, so
     * state changes here show in tripOrder too.
     */
    private val orders: ArrayList<Order> = ArrayList()

    private val ttsController by lazy {
        TTSController.getInstance(this)
    }

    /**
     * An empty Order until onCreate chooses one; the chat, call, cancel and refresh code all read
     * from it.
     */
    private var currentOrder = Order()
    /**
     * Rebuilt from orders on every full refreshUI, in the same order, so a grid position is also
     * an index into orders.
     */
    private val passengers = ArrayList<Passenger>()
    private val passengerAdapter by lazy { OrderPassengerAdapter(passengers) }

    /** Socket pushes: a passenger cancelled ("cancel") or joined the trip ("newOrder"). */
    private val pushListener: (String) -> Unit = {
        val push = JSONObject(it)
        when (push.optString("code")) {
            "cancel" -> onOrderCanceled(JSONObject(push.optString("data")).optString("orderId"))
            "newOrder" -> fetchOrderInfo(tripOrder.id ?: "", null)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_detail)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Expands the sheet once its view has a laid-out size. The listener then removes itself,
        // so later layouts do not force it open again.
        fl_top.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                sheetBehavior.expand()
                fl_top.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
        sheetBehavior.setBottomSheetCallback(object : SheetBehavior.SheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {}
            // Only the expanded and collapsed states swap the arrow; other states such as hidden
            // keep the last icon.
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                if (newState == SheetBehavior.STATE_EXPANDED) {
                    tv_panel.setImageResource(R.mipmap.arrow_up_black)
                } else if (newState == SheetBehavior.STATE_COLLAPSED) {
                    tv_panel.setImageResource(R.mipmap.arrow_down_black)
                }
            }
        })
        // Being hideable allows a hidden state. The panel toggle collapses an expanded sheet and
        // expands it from any other state, hidden included.
        sheetBehavior.setHideable(true)
        tv_chat.setOnClickListener {
            startActivity<ChatActivity>("id" to (currentOrder.easemobId ?: ""))
        }
        tv_call_phone.setOnClickListener {
            // Tries secretPhone first, then linkphone, then phone. If all are null, an empty
            // string is dialled.
            val phone: String? = when {
                !currentOrder.secretPhone.isNullOrEmpty() -> currentOrder.secretPhone
                !currentOrder.linkphone.isNullOrEmpty() -> currentOrder.linkphone
                else -> currentOrder.phone
            }
            callPhone(phone ?: "")
        }
        // A click listener makes the panel clickable, so taps on it are consumed and do not reach
        // views beneath.
        fl_top.setOnClickListener {}
        tv_panel.setOnClickListener {
            if (sheetBehavior.state == SheetBehavior.STATE_EXPANDED) {
                sheetBehavior.collapsed()
            } else {
                sheetBehavior.expand()
            }
        }
        tv_right.setOnClickListener {
            // the driver may only cancel while the order is in state 3, 4 or 5
            when (currentOrder.state) {
                3 -> {
                    fetchCancelFee()
                }

                4 -> {
                    fetchCancelFee()
                }

                5 -> {
                    fetchCancelFee()
                }

            }
        }
        // The intent must carry an Order under "data"; if the extra is missing, the cast throws.
        val order  = intent.getSerializableExtra("data") as Order
        tripOrder = TripOrder(order.orderId)
        // With a null orderList, the start order is not added and setupTripFragment finds no
        // orders.
        tripOrder.orderList?.add(order)
        ttsController.init()
        // With more than one passenger, a tap on the grid makes that passenger current.
        rv_passengers.layoutManager = GridLayoutManager(this, 4)
        rv_passengers.adapter = passengerAdapter
        passengerAdapter.setOnItemClickListener { _, position -> changePassenger(position) }
        setupTripFragment()
        EMClient.getInstance().chatManager().addMessageListener(this)
        (application as MApplication).addPushListener(pushListener)
    }

    private fun setupTripFragment() {
        // Rebuilds orders from tripOrder each time, so it can run again after a reload or
        // batchArrived.
        orders.clear()
        tripOrder.orderList?.forEach {
            // orders below state 8 are not finished yet
            if ((it.state ?: 0) < 8) {
                orders.add(it)
            }
        }
        // This runs refreshUI before the replace below, so any fragment under the "trip" tag at
        // that point is the previous one; the new fragment gets tripOrder directly.
        selectFirstUnFinishOrder()
        val fragment = TCTripFragment.newInstance(tripOrder)
        supportFragmentManager.beginTransaction()
                .replace(R.id.fl_container, fragment, "trip")
                .commitAllowingStateLoss()
    }

    /**
     * Cancelling the current passenger moves on to the next unfinished one. When none are left,
     * the screen closes only after the dialog reports 1. Cancelling any other passenger drops it
     * from orders. While passengers remain, the trip is reloaded so tripOrder and the fragment
     * follow the cancel.
     */
    fun onOrderCanceled(orderId: String) {
        if (currentOrder.orderId == orderId) {
            // Removal goes by equals, while refreshUI marks the selected passenger by identity.
            orders.remove(currentOrder)
            if (orders.isEmpty()) {
                ttsController.speak("乘客已取消订单！行程已结束")
                val dialog = ClearConfirmDialog()
                dialog.withArguments("showLeft" to false, "msg" to "乘客已取消订单！行程已结束!")
                // The dialog has no left button, and only which == 1 closes the screen with
                // RESULT_OK.
                dialog.setCallback { which, _ ->
                    if (which == 1) {
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                }
                dialog.show(supportFragmentManager, "cd")
            } else {
                ttsController.speak("当前乘客已取消订单，请前往接送下一个乘客")
                selectFirstUnFinishOrder()
                fetchOrderInfo(tripOrder.id ?: "", null)
            }
        } else {
            val index = orders.indexOfFirst { it.orderId == orderId }
            if (index != -1) {
                orders.removeAt(index)
                ttsController.speak("有乘客取消订单了，请留意行程情况！")
                fetchOrderInfo(tripOrder.id ?: "", null)
            }
        }
    }

    private fun fetchOrderInfo(orderId: String, toast: String?) {
        // Shows a blocking progress dialog. The toast argument is not used here; the result goes
        // to OrderInfoSubscriber.
        showDialog(cancelable = false)
        ApiConfig.apiService.request("tc/driver/getOrderInfo", mapOf("orderId" to orderId).toRequestBody())
                .defaultScheduler()
                .subscribe(OrderInfoSubscriber(true, this, this, this))
    }

    private fun selectFirstUnFinishOrder() {
        // orders holds only states below 8, so this is the first entry. If orders is empty,
        // currentOrder and the screen stay as they are.
        val index = orders.indexOfFirst { (it.state ?: 0) < 8 }
        if (index != -1) {
            currentOrder = orders[index]
            refreshUI()
        }
    }

    /**
     * index is a grid position; it matches orders because passengers is mapped from orders in
     * order.
     */
    private fun changePassenger(index: Int) {
        currentOrder = orders[index]
        refreshUI()
    }

    fun onFinishTrip() {
        // Opens the finished-order screen for the current order with type 1, then closes this one
        // with RESULT_OK.
        startActivity<TCOrderFinishedDetailActivity>("id" to currentOrder.orderId, "type" to 1)
        setResult(Activity.RESULT_OK)
        finish()
    }

    fun batchArrived(trip: TripOrder, type: Int) {
        // Type 1 closes the screen. Any other type takes the new trip and rebuilds orders, the
        // current order and the fragment.
        if (type != 1) {
            tripOrder = trip
            setupTripFragment()
        } else {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    fun refreshUI(refreshAll: Boolean = true) {
        // States not listed here leave the title and the right button as they were.
        when (currentOrder.state) {
            3 -> {
                tv_right.text = "取消订单"
                tv_right.visible()
                title = "等待服务"
            }
            4 -> {
                tv_right.text = "取消订单"
                tv_right.visible()
                title = "去接乘客"
            }
            5 -> {
                tv_right.text = "取消订单"
                tv_right.visible()
                title = "等候乘客"
            }
            6, 7 -> {
                tv_right.gone()
                title = "服务中"
            }

            8, 15 -> {
                title = "订单详情"
                tv_right.gone()
            }
        }
        // With refreshAll false, only the title and the cancel button change.
        if (!refreshAll) {
            return
        }

        headView.setImageURI(currentOrder.avatar)
        tv_name.text = currentOrder.nickName
        tv_name.isSelected = currentOrder.gender == "女"
        val phone = currentOrder.phone ?: ""
        // For example, "13812345678" gives "5678"; a phone shorter than four characters, such as
        // "12", is shown whole.
        val tail = if (phone.length >= 4) phone.substring(phone.length - 4, phone.length) else phone
        tv_user_info.text = "尾号$tail" + "   " + "${currentOrder.orderCount}次乘车"
        tv_time.text = currentOrder.parseTime()
        tv_start_address.text = currentOrder.depAddress
        tv_end_address.text = currentOrder.destAddress
        val price = "${currentOrder.money.format()}元"
        // Only the last character, the unit sign after the amount, gets color_33 and size 14; the
        // number keeps the view's own style.
        tv_price.text = SpanBuilder(price).color(this, price.length - 1, price.length, R.color.color_33).size(price.length - 1, price.length, 14).build()
        if (currentOrder.mark.isNullOrEmpty()) {
            tv_remark.invisible()
        } else {
            tv_remark.visible()
            tv_remark.text = currentOrder.mark
        }
        passengers.clear()
        // Each order becomes one grid item, and the one that is the same object as currentOrder is
        // marked selected.
        orders.mapTo(passengers) { passengerOrder -> Passenger(passengerOrder.avatar, passengerOrder.nickName).apply { isSelected = passengerOrder === currentOrder } }
        // The grid shows only when more than one passenger is unfinished.
        if (orders.size > 1) rv_passengers.visible() else rv_passengers.gone()
        passengerAdapter.notifyDataSetChanged()
        val f = supportFragmentManager.findFragmentByTag("trip")
        if (f is TCTripFragment) {
            // The fragment is told about the newly selected passenger without being recreated.
            f.updateOrder(currentOrder)
        }
        updateCountVisibility()
    }

    override fun onResume() {
        super.onResume()
        updateCountVisibility()
    }

    private fun updateCountVisibility() {
        // Hides tv_count once the whole trip reaches state 8 or higher; below that, nothing is
        // changed.
        if ((tripOrder.state ?: 0) >= 8) {
            tv_count.gone()
            return
        }
    }

    override fun onMessageReceived(messages: MutableList<EMMessage>?) {
        // The chat SDK calls this listener outside the view code, so the view change is posted to
        // the main thread.
        runOnUiThread {
            updateCountVisibility()
        }
    }

    override fun onCmdMessageReceived(messages: MutableList<EMMessage>?) {

    }

    override fun onMessageRead(messages: MutableList<EMMessage>?) {
    }

    override fun onMessageDelivered(messages: MutableList<EMMessage>?) {
    }

    override fun onMessageRecalled(messages: MutableList<EMMessage>?) {
    }

    override fun onMessageChanged(message: EMMessage?, change: Any?) {
    }

    override fun onDestroy() {
        // Removes both listeners added in onCreate, so neither the chat SDK nor the application
        // keeps calling into a destroyed activity.
        EMClient.getInstance().chatManager().removeMessageListener(this)
        (application as MApplication).removePushListener(pushListener)
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            // Only request code 1 with RESULT_OK ends the trip.
            if (requestCode == 1) {
                onFinishTrip()
            }
        }
    }

    fun onStartTrip() {
        // Moves every state-6 order to 7 in both lists. No refreshUI follows, so the title updates
        // on the next refresh.
        orders.forEach {
            if (it.state == 6) {
                it.state = 7
            }
        }
        tripOrder.orderList?.forEach {
            if (it.state == 6) {
                it.state = 7
            }
        }
    }

    private fun fetchCancelFee() {
        showDialog(cancelable = false)
        val orderId = currentOrder.orderId ?: ""
        // Asks for the cancel fee of the current order as a driver cancel ("isCancelDriver" =
        // "1"). The order id also goes to CancelFeeSubscriber, which handles the reply.
        ApiConfig.apiService.request("tc/userOrder/imputedCancelMoney", mapOf("orderId" to orderId, "isCancelDriver" to "1").toRequestBody())
                .defaultScheduler()
                .subscribe(CancelFeeSubscriber(true, this, this, this, orderId))
    }
}
