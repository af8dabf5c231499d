/*
 * Shared Robolectric helpers for order tests, plus the taxi order tests. The helpers find views,
 * read started intents, answer confirm dialogs, log a driver in with GPS enabled, and move a trip
 * forward by sliding while reading order states straight from the fake server. The tests cover the
 * taxi history list with page rollback and long-press delete, and a whole trip from departure to
 * the finished screen. They also cover cancelling with a fee and a reason, pushes that change
 * passengers, boarding a joined passenger picked on the grid, and opening chat from a finished
 * order.
 */
package cn.torvotra.wydriver.ui.taxi

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.torvotra.wydriver.AppTest
import cn.torvotra.wydriver.R
import cn.torvotra.wydriver.models.Order
import cn.torvotra.wydriver.ui.ChatActivity
import com.google.gson.Gson
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Drags a slide button from its left edge to its right edge, as a finger would. */
fun slide(v: View) {
    // All events share the down time t and move in ten 20 ms steps across the view. For a 300 px
    // wide view, x goes 1, 30, 60 … 300, and the up event lands on the right edge 240 ms after the
    // down.
    val t = SystemClock.uptimeMillis()
    val y = v.height / 2f
    v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1f, y, 0))
    for (i in 1..10) v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, v.width * i / 10f, y, 0))
    v.dispatchTouchEvent(MotionEvent.obtain(t, t + 240, MotionEvent.ACTION_UP, v.width.toFloat(), y, 0))
}

/** The message of the confirm dialog shown (not the loading one), after pressing its confirm button. */
fun AppTest.confirmDialog(): String {
    var d: AlertDialog? = null
    // Progress dialogs are skipped so a loading dialog shown over the confirm dialog is not
    // picked. The last AlertDialog still showing is taken, and waitUntil retries until one
    // appears.
    waitUntil { d = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it !is ProgressDialog } as AlertDialog?; d != null }
    d!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    // settle lets the confirm click's handlers run before the message is read from the shadow.
    settle()
    return shadowOf(d).message.toString()
}

/**
 * A depth-first search that returns v itself if it is a RecyclerView, else the first match among
 * its children in child order. It returns null for a leaf view or a tree without one.
 */
fun recycler(v: View): RecyclerView? =
    v as? RecyclerView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { recycler(g.getChildAt(it)) } }

/**
 * Builds the Order model from the fake server's JSON for id, so an extra built this way matches
 * what the server currently holds.
 */
fun AppTest.orderOf(id: String): Order = Gson().fromJson(server.order(id), Order::class.java)

/** Logs in, forgets the screens the log-in started, and turns GPS on. */
fun AppTest.driver(phone: String) {
    loginAs(phone)
    // Pops every queued started intent. The loop body is empty because the call itself removes
    // one, so later started() calls see only screens the test opened.
    while (shadowOf(app).nextStartedActivity != null) Unit
    gpsOn()
}

/** The next screen [a] started (for a result or not) that is a [cls]. */
fun started(a: Activity, cls: Class<*>): Intent {
    val sa = shadowOf(a)
    // For-result intents are searched first, and the first one of class cls is returned; intents
    // of other classes passed over are consumed. If none matches, plain started intents are
    // searched, and first() throws when none is a cls.
    generateSequence { sa.nextStartedActivityForResult?.intent }.firstOrNull { it.component?.className == cls.name }?.let { return it }
    return generateSequence { sa.nextStartedActivity }.first { it.component?.className == cls.name }
}

/** Slides the trip screen's button until passenger [id] is on board (state 6). */
fun AppTest.board(a: Activity, id: String) {
    val button = a.findViewById<TextView>(R.id.slidingButton)
    // Only steps above the order's current state are slid, so an order already at 5 gets a single
    // slide to 6. The last step has no label and waits on the server state alone.
    for ((state, label) in listOf(4 to "到达预约地点", 5 to "接到该乘客", 6 to null).filter { it.first > server.orderState(id)!! }) {
        slide(button)
        waitUntil { server.orderState(id) == state && (label == null || button.text == label) }
    }
}

/**
 * Enables the GPS provider on the shadow LocationManager, so screens that check for location see
 * it switched on.
 */
fun AppTest.gpsOn() = shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)

@Config(qualifiers = "w360dp-h2000dp")
class TaxiOrdersTest : AppTest() {
    // Like the express helper, but logs in the taxi driver and opens TCOrderDetailActivity.
    private fun detail(id: String): TCOrderDetailActivity {
        driver("13800000002")
        return launch<TCOrderDetailActivity>(Intent(app, TCOrderDetailActivity::class.java).putExtra("data", orderOf(id))).get()
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    @Test
    fun historyOpensOrdersAndDeletesOnLongPress() {
        // T2001 is cancelled before the list loads; the long-press delete below is checked against
        // T2001's server record.
        server.routes["passenger/cancelOrder"]!!(mapOf("orderId" to "T2001"))
        driver("13800000002")
        val a = launch<TCOrderListActivity>().get()
        val rv = recycler(a.findViewById(R.id.mSwipeRefreshLayout))!!
        // Page one holds six rows. Two failed load-mores both ask for page 2, the same rollback as
        // on the express lists.
        waitUntil { rv.childCount == 6 }
        val pages = failNext("tc/driver/getOrderList")
        repeat(2) { a.onLoadMore(); waitUntil { pages.size == it + 1 }; settle() }
        assertEquals(listOf("2", "2"), pages)
        fun row(text: String) = (0 until rv.childCount).map { rv.getChildAt(it) }.first { text in texts(it) }
        row("湖滨银泰").performClick()
        waitUntil { shadowOf(a).peekNextStartedActivity() != null }
        // Clicking the row opens the detail screen with the order as the serialized data extra;
        // this row's order is at state 5.
        assertEquals(5, (started(a, TCOrderDetailActivity::class.java).getSerializableExtra("data") as Order).state)
        row("龙翔桥").performLongClick()
        assertTrue(confirmDialog().contains("删除"))
        // The long-press asks for confirmation, and its message mentions deletion. After
        // confirming, the row count drops from 6 to 5 and the server order carries a deleted
        // field.
        waitUntil { rv.childCount == 5 }
        assertTrue(server.order("T2001")!!.has("deleted"))
    }

    @Test
    fun tripAdvancesOnTheOneScreenAndEndsOnTheFinishedScreen() {
        val a = detail("T2001")
        val button = a.findViewById<TextView>(R.id.slidingButton)
        // Each slide moves the order one state, after which the button shows the next label.
        // Before each slide, the loop waits for a non-empty label on a screen that is not
        // finishing.
        for ((state, label) in listOf(4 to "到达预约地点", 5 to "接到该乘客", 6 to "开始行程", 7 to "送达该乘客")) {
            waitUntil { button.text.isNotEmpty() && !a.isFinishing }
            slide(button)
            waitUntil { server.orderState("T2001") == state && button.text == label }
        }
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 30.25; longitude = 120.16; accuracy = 5f; time = System.currentTimeMillis() }
        // A GPS fix is fed to the shadow LocationManager. The test waits until the server has
        // stored a location containing that latitude for T2001 before the final slide.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        waitUntil { server.lastLocation("T2001")?.contains("30.25") == true }
        slide(button)
        // The final slide starts the finished screen with type 1. That screen shows its payment
        // state, the server order reads state 8, and the screen has set RESULT_OK.
        val intent = started(a, TCOrderFinishedDetailActivity::class.java)
        assertEquals(1, intent.getIntExtra("type", 0))
        val f = launch<TCOrderFinishedDetailActivity>(intent).get()
        waitUntil { text(f, R.id.tv_state) == "乘客待付款" }
        assertEquals(8, server.orderState("T2001"))
        assertEquals(Activity.RESULT_OK, shadowOf(f).resultCode)
    }

    @Test
    fun cancelShowsTheFeeAndCancelsWithAReason() {
        val a = detail("T2002")
        waitUntil { a.tv_right.text == "取消订单" }
        a.tv_right.performClick()
        // For this order the confirm dialog quotes a cancel fee of 5.00.
        assertTrue(confirmDialog().contains("5.00元"))
        val c = launch<TCCancelOrderActivity>(started(a, TCCancelOrderActivity::class.java)).get()
        c.findViewById<View>(R.id.rb5).performClick()
        c.findViewById<View>(R.id.tv_submit).performClick()
        // Reason rb5 without a typed description is refused with a toast and the screen stays
        // open. rb1 then submits: the order reaches state 21 and RESULT_OK is set.
        assertEquals("请输入具体描述", lastToast())
        c.findViewById<View>(R.id.rb1).performClick()
        c.findViewById<View>(R.id.tv_submit).performClick()
        waitUntil { c.isFinishing }
        assertEquals(21, server.orderState("T2002"))
        assertEquals(Activity.RESULT_OK, shadowOf(c).resultCode)
    }

    @Test
    fun pushesReloadTheTripAndDropACancelledPassenger() {
        val a = detail("T2001")
        waitUntil { text(a, R.id.tv_name) == "刘先生" }
        settle(500)
        server.routes["passenger/joinTrip"]!!(mapOf("parentOrderId" to "P201"))
        // The wait lets the join push be handled before the current passenger is cancelled. After
        // that the screen reloads and shows the joined passenger.
        settle(1500)
        server.routes["passenger/cancelOrder"]!!(mapOf("orderId" to "T2001"))
        waitUntil { text(a, R.id.tv_name) == "新乘客" }
    }

    @Test
    fun aJoinedPassengerIsPickedOnTheGridAndBoardsBeforeTheTripStarts() {
        val a = detail("T2001")
        waitUntil { text(a, R.id.slidingButton) == "出发前往预约地点" }
        settle(500)
        val joined = (server.routes["passenger/joinTrip"]!!(mapOf("parentOrderId" to "P201")) as JsonObject)["orderId"].asString
        val grid = a.findViewById<RecyclerView>(R.id.rv_passengers)
        // After the join, the grid shows both passengers while the button keeps its departure
        // label, so a join does not move the trip forward.
        waitUntil { grid.isShown && grid.childCount == 2 && text(a, R.id.slidingButton) == "出发前往预约地点" }
        board(a, "T2001")
        waitUntil { a.findViewById<View>(R.id.tv_got_passenger).isShown }
        (0 until grid.childCount).map { grid.getChildAt(it) }.first { "新乘客" in texts(it) }.performClick()
        waitUntil { text(a, R.id.tv_name) == "新乘客" && text(a, R.id.slidingButton) == "出发前往预约地点" }
        board(a, joined)
        // Once the joined passenger has boarded too, the button shows the start-trip label.
        waitUntil { text(a, R.id.slidingButton) == "开始行程" && a.findViewById<View>(R.id.slidingButton).isShown }
    }

    @Test
    fun finishedScreenOpensTheReadOnlyChat() {
        driver("13800000002")
        // The finished screen is given only the order id and loads the rest itself.
        val f = launch<TCOrderFinishedDetailActivity>(Intent(app, TCOrderFinishedDetailActivity::class.java).putExtra("id", "T2004")).get()
        waitUntil { text(f, R.id.tv_state) == "已完成" }
        f.findViewById<View>(R.id.tv_chat).performClick()
        val c = launch<ChatActivity>(started(f, ChatActivity::class.java)).get()
        waitUntil { c.findViewById<View>(R.id.rl_chat_not)?.isShown == true }
        // The chat it opens shows the rl_chat_not view and receives the order's easemobId as its
        // id extra.
        assertEquals(orderOf("T2004").easemobId, c.intent.getStringExtra("id"))
    }
}
