/*
 * Exercises the wallet screens against the test server: the balance and its links, a withdrawal
 * and a refused one, three paged lists that must roll back a failed or empty page, the deductions
 * date filter, and the bank card form's checks in order. record wraps a server route to log the
 * query parameters a screen sends, and the paged tests compare that log with the pages failNext
 * reports. From what the tests assert, driver 13800000001 holds ￥356.50 and can withdraw, and
 * driver 13800000002 holds ￥88.00.
 */
package cn.torvotra.wydriver.ui.user

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import cn.kt.baselib.view.SwipeRefreshRecyclerLayout
import cn.torvotra.wydriver.AppTest
import cn.torvotra.wydriver.R
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

/** Views under [v] whose text is [s]. */
internal fun views(v: View, s: String): List<TextView> =
    if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it), s) } else listOfNotNull((v as? TextView)?.takeIf { it.text.toString() == s })

internal fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

class WalletTest : AppTest() {
    /** Records the "current" (and other) params the screen sends to [path]. */
    private fun record(path: String, size: String? = null): ArrayList<Map<String, String>> {
        val asked = ArrayList<Map<String, String>>()
        // The route must already be registered, or the !! throws. The wrapper still calls the old
        // handler, so the server's answers stay the same.
        val h = server.routes[path]!!
        // The log gets the params exactly as the screen sent them, before size is forced. Map plus
        // replaces an existing key, so record(path, "2") makes the server page by 2 whatever size
        // the screen asked for, and asked never shows that size.
        server.routes[path] = { p -> asked += p; h(if (size == null) p else p + ("size" to size)) }
        return asked
    }

    @Test
    fun walletShowsBalanceOpensEntriesAndWithdrawalReloadsOnContinue() {
        loginAs("13800000001")
        val w = launch<MyWalletActivity>().get()
        waitUntil { w.text(R.id.tv_balance) == "￥356.50" }
        assertEquals("历史总收入￥556.50，因取消订单等原因扣款￥20.00", w.text(R.id.tv_balance_detail))
        mapOf(R.id.tv_income_detail to IncomeDetailActivity::class, R.id.tv_deduct_money_detail to DeductMoneyDetailActivity::class,
            R.id.tv_settlement_records to SettlementRecordsActivity::class, R.id.tv_change_bank_card to ChangeBankCardActivity::class).forEach { (id, cls) ->
            w.findViewById<View>(id).performClick()
            // Each link must open its own screen, checked right after each click.
            assertEquals(cls.java.name, nextStarted(w)!!.component!!.className)
        }
        w.findViewById<View>(R.id.tv_withdraw).performClick()
        // The withdrawal makes a server call before WithdrawSuccessActivity is started with
        // request code 1, so the test waits for it rather than reading at once.
        waitUntil { shadowOf(w).peekNextStartedActivityForResult()?.requestCode == 1 }
        val started = shadowOf(w).nextStartedActivityForResult
        assertEquals(WithdrawSuccessActivity::class.java.name, started.intent.component!!.className)
        // The withdrawal takes the whole balance: the server's record for this driver drops from
        // 356.50 to 0.
        assertEquals(0.0, server.driver("13800000001")!!.get("balance").asDouble, 0.001)
        // Robolectric only records a started activity, so the test launches it from the captured
        // intent and later hands its result back to the wallet with receiveResult.
        val s = launch<WithdrawSuccessActivity>(started.intent).get()
        s.findViewById<View>(R.id.tv_continue_buy).performClick()
        // Continue returns type 1. The wallet reloads on that result, which the last wait proves
        // by showing ￥0.00.
        assertEquals(1, shadowOf(s).resultIntent.getIntExtra("type", 0))
        shadowOf(w).receiveResult(started.intent, shadowOf(s).resultCode, shadowOf(s).resultIntent)
        waitUntil { w.text(R.id.tv_balance) == "￥0.00" }
    }

    @Test
    fun withdrawRefusalIsToastedAndOpensNothing() {
        loginAs("13800000002") // no bank card
        val w = launch<MyWalletActivity>().get()
        waitUntil { w.text(R.id.tv_balance) == "￥88.00" }
        w.findViewById<View>(R.id.tv_withdraw).performClick()
        waitUntil { lastToast() == "请先绑定银行卡" }
        // Lets any late start happen before checking that the success screen was not opened.
        settle()
        assertNotEquals(WithdrawSuccessActivity::class.java.name, nextStarted(w)?.component?.className)
        assertEquals(88.0, server.driver("13800000002")!!.get("balance").asDouble, 0.001)
    }

    /** Shows page 1; a failed page 2, then an empty one, each roll back, so every load-more asks for page 2. */
    private inline fun <reified T> pagedList(path: String, row: List<String>) where T : Activity, T : SwipeRefreshRecyclerLayout.OnRefreshListener {
        // Recording starts before the launch, so the first page-1 request is logged.
        val asked = record(path)
        val a = launch<T>().get()
        val list = a.findViewById<SwipeRefreshRecyclerLayout>(R.id.mSwipeRefreshLayout)
        waitUntil { texts(list).containsAll(row) }
        val pages = failNext(path)
        repeat(3) {
            a.onLoadMore()
            // Each load-more waits for its request before the next begins, so the three never
            // overlap.
            waitUntil { pages.size == it + 1 }
            settle()
        }
        // All three load-mores asked for page 2, so neither the failed page nor the empty one
        // moved the page counter on. The recorded route saw page 1 and only two of these page-2
        // requests.
        assertEquals(listOf("2", "2", "2"), pages)
        assertEquals(listOf("1", "2", "2"), asked.map { it["current"] })
        // After the empty page the footer reads 没有更多了, and page 1's rows stay on screen.
        assertEquals("没有更多了", list.loadMoreText)
        assertEquals(true, texts(list).containsAll(row))
    }

    @Test
    fun incomeDetailListsIncomeAndRollsBackOnEmptyPage() {
        loginAs("13800000001")
        pagedList<IncomeDetailActivity>("driver/wallet/incomeList", listOf("空座补贴", "¥30.00"))
    }

    @Test
    fun settlementRecordsListWithStateAndRollBackOnEmptyPage() {
        loginAs("13800000001")
        pagedList<SettlementRecordsActivity>("driver/wallet/settlementList", listOf("已拒绝", "¥100.00"))
    }

    @Test
    fun deductionsPageRollBackAndFilterRangeReloadsFromPageOne() {
        loginAs("13800000001")
        // Paging by 2 spreads the three deductions over pages 1 and 2, which leaves page 3 empty.
        val asked = record("driver/wallet/penaltyList", "2")
        val a = launch<DeductMoneyDetailActivity>().get()
        val list = a.findViewById<SwipeRefreshRecyclerLayout>(R.id.mSwipeRefreshLayout)
        waitUntil { texts(list).contains("乘客投诉扣款") }
        val failed = failNext("driver/wallet/penaltyList")
        a.onLoadMore()
        waitUntil { failed.size == 1 }
        settle()
        repeat(2) { a.onLoadMore(); waitUntil { asked.size == it + 2 }; settle() }
        a.onLoadMore()
        waitUntil { asked.size == 4 }
        // After the failure the next load-more still asks for page 2. Page 3 comes back empty and
        // rolls the counter back, so the last load-more asks for page 3 again.
        assertEquals(listOf("1", "2", "3", "3"), asked.map { it["current"] })
        // Two rows from page 1 and one from page 2 make three, and the repeated requests add no
        // duplicates.
        assertEquals(3, views(list, "-¥5.00").size + views(list, "-¥10.00").size)

        /** Picks a begin date [days] from today on the title's filter (null: 不限), then 确定; returns the date. */
        fun filter(days: Int?): String {
            // Counts the requests made so far, so the wait below ends on the reload this filter
            // causes.
            val sent = asked.size
            a.getRightView().performClick()
            settle()
            val filter = ShadowDialog.getLatestDialog() as AlertDialog
            // For null the date is today; it is returned but the caller does not use it.
            val c = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, days ?: 0) }
            if (days != null) {
                // Tapping the first view that reads 不限 opens a DatePickerDialog, which then
                // becomes the latest dialog.
                views(filter.window!!.decorView, "不限")[0].performClick()
                (ShadowDialog.getLatestDialog() as DatePickerDialog).run {
                    datePicker.updateDate(c[Calendar.YEAR], c[Calendar.MONTH], c[Calendar.DAY_OF_MONTH])
                    getButton(DialogInterface.BUTTON_POSITIVE).performClick()
                }
                settle()
            }
            filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            waitUntil { asked.size > sent }
            settle()
            // Calendar.MONTH counts from 0, hence the + 1, and %02d pads, so a MONTH of 3 prints
            // as 04.
            return String.format("%d-%02d-%02d", c[Calendar.YEAR], c[Calendar.MONTH] + 1, c[Calendar.DAY_OF_MONTH])
        }
        val begin = filter(-10)
        // The filtered reload starts again from page 1 and sends only a begin time. No endTime is
        // sent because the end stays 不限.
        assertEquals(listOf("1", begin, null), asked[4].let { listOf(it["current"], it["beginTime"], it["endTime"]) })
        // Only the order-cancel deduction falls within the last ten days.
        assertEquals(listOf("取消订单扣款"), texts(list).filter { it.endsWith("扣款") })
        // An empty range shows 暂无明细; 不限 / 不限 then brings the rows back without it.
        filter(1)
        // A begin date of tomorrow leaves nothing, and the footer switches to the empty text.
        waitUntil { list.loadMoreText == "暂无明细" && texts(list).none { it.endsWith("扣款") } }
        filter(null)
        waitUntil { texts(list).any { it.endsWith("扣款") } }
        // Clearing both bounds also clears that footer text.
        assertEquals("", list.loadMoreText)
    }

    @Test
    fun bankCardChecksRunInOrderThenCardIsBoundAndStored() {
        loginAs("13800000002")
        val c = launch<ChangeBankCardActivity>().get()
        // Each step fills in one more field and taps next, and the toast names the first check
        // that fails: name, ID number, ID format, card number, card format, bank name. The
        // 17-digit ID fails the format check and the 15-digit one passes. The 15-digit card is
        // refused and the 16-digit one is accepted.
        listOf(null to "持卡人姓名不能为空", (R.id.et_name to "李四") to "身份证号不能为空", (R.id.et_id_card to "33010219900101123") to "身份证格式不正确",
            (R.id.et_id_card to "330102900101123") to "银行卡号不能为空", (R.id.et_bank_card to "622202123456789") to "请输入正确银行卡号",
            (R.id.et_bank_card to "6222021234567890") to "银行名称不能为空").forEach { (input, toast) ->
            input?.let { c.findViewById<EditText>(it.first).setText(it.second) }
            c.findViewById<View>(R.id.tv_next).performClick()
            assertEquals(toast, lastToast())
        }
        // None of the refused tries reached the server.
        assertNull(server.driver("13800000002")!!.get("cardNo"))
        c.findViewById<EditText>(R.id.et_bank_name).setText("中国银行")
        c.findViewById<View>(R.id.tv_next).performClick()
        waitUntil { c.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(c).resultCode)
        assertEquals("6222021234567890", server.driver("13800000002")!!.get("cardNo").asString)
        // The bank name is also kept locally in MMKV.
        assertEquals("中国银行", MMKV.defaultMMKV().decodeString("bankName"))
    }
}
