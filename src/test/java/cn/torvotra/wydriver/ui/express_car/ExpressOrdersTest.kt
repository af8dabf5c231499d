/*
 * Robolectric tests for the express-car screens. They cover paging the order history and opening a
 * finished order from it, ending a trip and then applying for a subsidy, cancelling through the
 * reason screen, the passenger list, and server pushes that change who is on a running trip. Each
 * test logs a driver in with driver() before launching a screen. It then drives the screen with
 * clicks or slide(), and uses waitUntil for either the UI or the fake server's order state to
 * change. The helpers board, confirmDialog, orderOf, recycler, slide and started are shared with
 * the taxi tests, so both suites read started intents and dialogs the same way.
 */
package cn.torvotra.wydriver.ui.express_car

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import cn.kt.baselib.view.SwipeRefreshRecyclerLayout
import cn.torvotra.wydriver.AppTest
import cn.torvotra.wydriver.R
import cn.torvotra.wydriver.ui.taxi.TCCancelOrderActivity
import cn.torvotra.wydriver.ui.taxi.board
import cn.torvotra.wydriver.ui.taxi.confirmDialog
import cn.torvotra.wydriver.ui.taxi.driver
import cn.torvotra.wydriver.ui.taxi.orderOf
import cn.torvotra.wydriver.ui.taxi.recycler
import cn.torvotra.wydriver.ui.taxi.slide
import cn.torvotra.wydriver.ui.taxi.started
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@Config(qualifiers = "w360dp-h2000dp")
class ExpressOrdersTest : AppTest() {
    /**
     * Opens the trip screen for order id with the server's current copy of that order as the
     * "data" extra, after logging in the express driver; get() returns the created activity.
     */
    private fun detail(id: String): OrderDetailActivity {
        driver("13800000001")
        return launch<OrderDetailActivity>(Intent(app, OrderDetailActivity::class.java).putExtra("data", orderOf(id))).get()
    }

    @Test
    fun historyPagesRollBackAndFinishedRowsOpenTheFinishedScreen() {
        driver("13800000001")
        val a = launch<OrderListActivity>().get()
        val list = a.findViewById<SwipeRefreshRecyclerLayout>(R.id.mSwipeRefreshLayout)
        val rv = recycler(list)!!
        // The first page fills eight rows. A load-more then finds no further page, so the footer
        // shows its no-more text. A refresh reloads page one, leaving the same eight rows rather
        // than appending to them.
        waitUntil { rv.childCount == 8 }
        a.onLoadMore()
        waitUntil { list.loadMoreText == "没有更多了" }
        a.onRefresh()
        settle(500)
        assertEquals(8, rv.childCount)
        (0 until rv.childCount).map { rv.getChildAt(it) }.first { "滨江宝龙城" in texts(it) }.performClick()
        // A row click starts the next screen asynchronously, so the test waits until the shadow
        // holds a queued intent before started() pops it.
        waitUntil { shadowOf(a).peekNextStartedActivity() != null }
        // The finished screen's text shows the order state, the starting fare and the paid amount
        // taken from the server's order.
        val f = launch<OrderFinishedDetailActivity>(started(a, OrderFinishedDetailActivity::class.java)).get()
        assertTrue(texts(f.window.decorView).containsAll(listOf("已完成", "起步价    10.00元", "实付金额    40.00元")))
    }

    /** On both express order lists a failed load-more gives its page back, so the next one asks for that page again. */
    @Test
    fun aFailedLoadMoreAsksForTheSamePageAgain() {
        fun check(a: Activity) {
            waitUntil { recycler(a.findViewById(R.id.mSwipeRefreshLayout))!!.childCount > 0 }
            val pages = failNext("ec/driver/getOrderList")
            // Both list activities are cast to the listener interface so the same onLoadMore is
            // called. Each call fails on the server and records the page it asked for. Two failed
            // load-mores both asking for page 2 shows that the first failure gave the page back.
            repeat(2) { (a as SwipeRefreshRecyclerLayout.OnRefreshListener).onLoadMore(); waitUntil { pages.size == it + 1 }; settle() }
            assertEquals(listOf("2", "2"), pages)
        }
        driver("13800000001")
        check(launch<OrderListActivity>().get())
        // This is the list activity of the same name in the ui package, which is checked against
        // the same endpoint and the same rollback.
        check(launch<cn.torvotra.wydriver.ui.OrderListActivity>().get())
    }

    @Test
    fun endTripCompletesOnTheServerThenSubsidyIsApplied() {
        val a = detail("E1003")
        val button = a.findViewById<TextView>(R.id.slidingButton)
        waitUntil { button.text == "送达该乘客" }
        // Sliding at the deliver label finishes the trip screen, and the server's order for E1003
        // then reads state 8.
        slide(button)
        waitUntil { a.isFinishing }
        assertEquals(8, server.orderState("E1003"))
        val f = launch<OrderFinishedDetailActivity>(started(a, OrderFinishedDetailActivity::class.java)).get()
        // The subsidy entry is waited for before it is clicked, because it appears on the finished
        // screen only after loading.
        waitUntil { f.findViewById<View>(R.id.tv_subsidy).isShown }
        f.findViewById<View>(R.id.tv_subsidy).performClick()
        val s = launch<ApplySubsidyActivity>(started(f, ApplySubsidyActivity::class.java)).get()
        // The apply button becomes enabled once the subsidy screen has loaded, and its text then
        // includes an empty seat count of 2.
        waitUntil { s.findViewById<View>(R.id.tv_apply).isEnabled }
        assertTrue(texts(s.window.decorView).contains("空  位  数    2"))
        s.findViewById<View>(R.id.tv_apply).performClick()
        waitUntil { s.isFinishing }
        // started() throws from first() when no success screen was queued, so this call is the
        // assertion.
        started(s, ApplySubsidySuccessActivity::class.java)
    }

    @Test
    fun cancelGoesThroughTheReasonScreenOnEc() {
        val a = detail("E1001")
        // The right title button shows the cancel label once the order has loaded. confirmDialog()
        // presses confirm and returns the dialog's message, after which the reason screen is
        // started.
        waitUntil { a.tv_right.text == "取消订单" }
        a.tv_right.performClick()
        assertEquals("确定要取消该订单吗？", confirmDialog())
        val c = launch<TCCancelOrderActivity>(started(a, TCCancelOrderActivity::class.java)).get()
        // Picks reason rb2 and submits; success shows as the reason screen finishing and the
        // server's order reaching state 21.
        c.findViewById<View>(R.id.rb2).performClick()
        c.findViewById<View>(R.id.tv_submit).performClick()
        waitUntil { c.isFinishing }
        assertEquals(21, server.orderState("E1001"))
    }

    @Test
    fun passengersOfTheTrip() {
        driver("13800000001")
        val a = launch<PassengersActivity>(Intent(app, PassengersActivity::class.java).putExtra("data", orderOf("E1001"))).get()
        // The fake server holds two passengers for this trip, so two rows are expected.
        waitUntil { recycler(a.window.decorView)!!.childCount == 2 }
        assertTrue(texts(a.window.decorView).containsAll(listOf("王女士", "陈先生")))
    }

    @Test
    fun pushesReloadTheTripAndCancelledPassengersNoLongerBlockTheStart() {
        val a = detail("E1001")
        waitUntil { a.findViewById<TextView>(R.id.tv_name).text == "王女士" }
        settle(500)
        // Calls the fake server's joinTrip route directly, as a passenger would, adding a
        // passenger to parent P101. The returned JSON carries the new orderId, which is kept so
        // that passenger can be cancelled later.
        val joined = (server.routes["passenger/joinTrip"]!!(mapOf("parentOrderId" to "P101")) as JsonObject)["orderId"].asString
        // settle gives the join push time to be handled and the screen time to reload before the
        // next change.
        settle(1500)
        server.routes["passenger/cancelOrder"]!!(mapOf("orderId" to "E1001"))
        // Cancelling the shown passenger's order makes the screen switch to the other passenger.
        waitUntil { a.findViewById<TextView>(R.id.tv_name).text == "陈先生" }
        server.routes["passenger/cancelOrder"]!!(mapOf("orderId" to joined))
        // Once the joined passenger cancels as well, the passenger grid is hidden.
        waitUntil { !a.findViewById<View>(R.id.rv_passengers).isShown }
        settle(500)
        // Boarding the remaining E1002 passenger then shows the start-trip label, so the cancelled
        // passengers no longer hold back the start.
        board(a, "E1002")
        waitUntil { a.findViewById<TextView>(R.id.slidingButton).text == "开始行程" && a.findViewById<View>(R.id.slidingButton).isShown }
    }
}
