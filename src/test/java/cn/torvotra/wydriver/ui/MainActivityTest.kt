/*
 * Checks MainActivity for a logged-in driver: home logs in, launches the screen and waits until
 * orders and the car number are shown. Values on screen are compared with what the server's route
 * returns, or with the server's driver record after taps. Navigation is checked through the next
 * started intent. The last test feeds each subscriber a hand-built code-0 envelope to drive
 * display branches directly.
 */
package cn.torvotra.wydriver.ui

import android.view.View
import android.widget.TextView
import android.support.v7.widget.RecyclerView
import cn.kt.baselib.utils.formatNumber
import cn.torvotra.wydriver.AppTest
import cn.torvotra.wydriver.R
import cn.torvotra.wydriver.ui.express_car.OrderDetailActivity
import cn.torvotra.wydriver.ui.taxi.TCOrderDetailActivity
import cn.torvotra.wydriver.ui.taxi.TCOrderListActivity
import cn.torvotra.wydriver.ui.user.LoginActivity
import cn.torvotra.wydriver.ui.user.MyPhoneActivity
import cn.torvotra.wydriver.ui.user.MyWalletActivity
import com.google.gson.JsonObject
import com.tencent.mmkv.MMKV
import io.reactivex.Flowable
import okhttp3.ResponseBody
import org.junit.Assert.*
import org.junit.Test
import org.reactivestreams.Subscriber
import org.robolectric.Shadows.shadowOf
import cn.torvotra.wydriver.ui.express_car.OrderListActivity as ECOrderListActivity

class MainActivityTest : AppTest() {
    private fun home(phone: String): MainActivity {
        loginAs(phone)
        val a = launch<MainActivity>().get()
        // Both conditions are awaited, since the order list and the vehicle info arrive from
        // separate requests.
        waitUntil { a.orderList.isNotEmpty() && text(a, R.id.tv_car_number).isNotEmpty() }
        return a
    }

    private fun text(a: MainActivity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /**
     * Wraps data in a code-0 envelope with an empty msg; the media type is left null.
     */
    private fun feed(data: String, s: Subscriber<ResponseBody>) =
        Flowable.just(ResponseBody.create(null, """{"code":0,"msg":"","data":$data}""")).subscribe(s)

    @Test
    fun homeShowsVehicleIncomeOrdersAndUnreadBadge() {
        val a = home("13800000001")
        // Calls the route directly with driver 1's id, so the expected figures are whatever the
        // seed holds.
        val info = server.routes["driver/home/info"]!!(mapOf("driverId" to "1")) as JsonObject
        assertEquals("大众帕萨特 白色", text(a, R.id.tv_car_info))
        assertEquals(listOf(info["todayOrderCount"].asString, formatNumber(info["todayOrderMoney"].asDouble), info["monthOrderCount"].asString),
            listOf(text(a, R.id.tv_day_count), text(a, R.id.tv_day_income), text(a, R.id.tv_month_count)))
        assertEquals("收车", text(a, R.id.tv_work_state))
        assertFalse(a.findViewById<View>(R.id.tv_empty).isShown)
        waitUntil { a.unreadView.isShown }
    }

    @Test
    fun workStateButtonTogglesDutyOnTheServer() {
        val a = home("13800000001")
        // Each tap flips the duty state: the first gives 出车 with workState 0 on the server, the
        // second gives 收车 with 1.
        for ((state, label) in listOf(0 to "出车", 1 to "收车")) {
            a.findViewById<View>(R.id.tv_work_state).performClick()
            waitUntil { text(a, R.id.tv_work_state) == label }
            assertEquals(state, server.driver("13800000001")!!["workState"].asInt)
        }
    }

    @Test
    fun orderTapAndHistoryOpenTheScreensOfTheDriversModule() {
        // Driver 1 opens the express-car detail and list screens, and driver 2 opens the taxi
        // ones, from the same home layout.
        for ((phone, screens) in listOf("13800000001" to listOf(OrderDetailActivity::class.java, ECOrderListActivity::class.java),
                "13800000002" to listOf(TCOrderDetailActivity::class.java, TCOrderListActivity::class.java))) {
            val a = home(phone)
            val rv = a.findViewById<RecyclerView>(R.id.rv_order)
            waitUntil { rv.childCount > 0 }
            rv.getChildAt(0).performClick()
            // peek leaves the start queued, so nextStarted can still take it to read the order
            // passed as "data".
            waitUntil { shadowOf(a).peekNextStartedActivity()?.component?.className == screens[0].name }
            assertEquals(a.orderList[0].id, (nextStarted(a)!!.getSerializableExtra("data") as cn.torvotra.wydriver.models.Order).id)
            a.findViewById<View>(R.id.tv_history).performClick()
            assertEquals(screens[1].name, nextStarted(a)!!.component!!.className)
        }
    }

    @Test
    fun entriesAndLogOut() {
        val a = home("13800000001")
        for ((id, cls) in listOf(R.id.tv_message to MessageCenterActivity::class.java, R.id.tv_wallet to MyWalletActivity::class.java,
                R.id.tv_my_phone to MyPhoneActivity::class.java)) {
            a.findViewById<View>(id).performClick()
            assertEquals(cls.name, nextStarted(a)!!.component!!.className)
        }
        // Logging out starts LoginActivity, finishes the home screen and removes userId from MMKV.
        a.tv_right.performClick()
        assertEquals(LoginActivity::class.java.name, nextStarted(a)!!.component!!.className)
        assertTrue(a.isFinishing)
        assertNull(MMKV.defaultMMKV().decodeString("userId"))
    }

    @Test
    fun subscribersScaleIncomeHideBadgeAndEmptyTheList() {
        val a = home("13800000001")
        waitUntil { a.unreadView.isShown }
        // todayOrderMoney 1000 shows as "1000.00" while monthOrderMoney 2500 shows as "2.50k";
        // workState 0 gives the 出车 label.
        feed("""{"todayOrderMoney":1000,"monthOrderMoney":2500,"workState":0}""", VehicleInfoSubscriber(false, a, a, a))
        assertEquals(listOf("1000.00", "2.50k", "出车"), listOf(R.id.tv_day_income, R.id.tv_money_income, R.id.tv_work_state).map { text(a, it) })
        // An unread count of 0 hides the badge.
        feed("0", ViewVisibilitySubscriber(false, a, a, a, a))
        assertFalse(a.unreadView.isShown)
        // null data clears orderList and shows the empty view.
        feed("null", OrderListSubscriber(false, a, a, a))
        assertTrue(a.orderList.isEmpty() && a.findViewById<View>(R.id.tv_empty).isShown)
    }
}
