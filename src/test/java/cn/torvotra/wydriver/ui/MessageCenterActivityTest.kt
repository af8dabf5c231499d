/*
 * Checks MessageCenterActivity's two pages: server notices on page 0 and chat-SDK conversations on
 * page 1. Rows are the laid-out children of each page's RecyclerView and are read through their
 * texts. Expectations come from the titles table, from server.messages, or from route calls made
 * directly. Routes are swapped to force failures, and the clear dialog is answered by pressing its
 * buttons.
 */
package cn.torvotra.wydriver.ui

import android.app.AlertDialog
import android.content.DialogInterface
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import cn.kt.baselib.activity.WebViewActivity
import cn.torvotra.wydriver.AppTest
import cn.torvotra.wydriver.R
import cn.torvotra.wydriver.endpoint.ApiConfig
import cn.torvotra.wydriver.ui.user.notice.ChatListFragment
import cn.torvotra.wydriver.ui.user.notice.NoticeMessageFragment
import com.google.gson.JsonObject
import com.hyphenate.chat.EMClient
import com.hyphenate.chat.EMMessage
import com.hyphenate.chat.EMTextMessageBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import server.ApiError

/**
 * A very tall screen lets the RecyclerView lay out every row, since rows only counts laid-out
 * children.
 */
@Config(qualifiers = "w360dp-h2000dp")
class MessageCenterActivityTest : AppTest() {
    private val chat get() = EMClient.getInstance().chatManager()
    /**
     * Expected notice order, newest first; index 2 of a row's texts is its title.
     */
    private val titles = listOf("您有一笔取消订单扣款", "关于规范司机服务的公告", "您的提现申请已审核通过", "平台春节期间运营安排")

    @Before
    fun login() {
        loginAs("13800000001")
        // Drains activity starts already queued on the application, so later nextStarted checks
        // see only this test's starts.
        while (shadowOf(app).nextStartedActivity != null) Unit
    }

    @After
    fun forgetChats() = chat.allConversations.keys.toList().forEach { chat.deleteConversation(it) }

    private fun open(): MessageCenterActivity = launch<MessageCenterActivity>().get().also { a -> waitUntil { rows(a, 0).size == 4 } }

    private fun list(a: MessageCenterActivity, page: Int): RecyclerView {
        // Page 0 is the NoticeMessageFragment and page 1 the ChatListFragment; first throws if
        // that fragment is not attached.
        val f = a.supportFragmentManager.fragments.first { if (page == 0) it is NoticeMessageFragment else it is ChatListFragment }
        fun find(v: View): RecyclerView? = v as? RecyclerView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(f.view!!)!!
    }

    private fun rows(a: MessageCenterActivity, page: Int) = list(a, page).let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) } }
    private fun row(a: MessageCenterActivity, text: String) = rows(a, 0).first { text in texts(it) }
    private fun badge(a: MessageCenterActivity, text: String) = row(a, text).findViewById<View>(R.id.tv_msg_state).visibility == View.VISIBLE
    /**
     * Calls the list route directly as driver 1, so it shows server state without touching the
     * screen.
     */
    private fun serverList() = (server.routes["driver/message/list"]!!(mapOf("driverId" to "1")) as List<*>).map { it as JsonObject }

    /**
     * Taps clear, answers the dialog with the positive or negative button, and returns the
     * dialog's question text.
     */
    private fun clear(a: MessageCenterActivity, confirm: Boolean): String {
        a.findViewById<View>(R.id.tv_clear).performClick()
        settle()
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        d.getButton(if (confirm) DialogInterface.BUTTON_POSITIVE else DialogInterface.BUTTON_NEGATIVE).performClick()
        settle()
        return shadowOf(d).message.toString()
    }

    @Test
    fun noticesListedNewestFirstAndReadOnTapAnnouncementOpensPage() {
        val a = open()
        assertEquals(titles, rows(a, 0).map { texts(it)[2] })
        // Only the second and third notices start unread.
        assertTrue(badge(a, titles[1]) && badge(a, titles[2]))
        assertFalse(badge(a, titles[0]) || badge(a, titles[3]))
        row(a, titles[1]).performClick()
        waitUntil { !badge(a, titles[1]) }
        val page = nextStarted(a)!!
        assertEquals(WebViewActivity::class.java.name, page.component!!.className)
        // An announcement opens a web page at the notice URL plus the message id m1.
        assertEquals(ApiConfig.getNoticeUrl() + "m1", page.getStringExtra("url"))
        row(a, titles[2]).performClick()
        waitUntil { !badge(a, titles[2]) }
        // The other notice is marked read but opens nothing.
        assertNull(nextStarted(a))
        // The two tapped notices are now read on the server, and the other two were read already.
        assertEquals(listOf(1, 1, 1, 1), serverList().map { it["messageIsRead"].asInt })
    }

    @Test
    fun readRefusedByServerLeavesBadgeAndOpensNothing() {
        val a = open()
        // Removed on the server after the list loaded, so the tap's read request fails with 消息不存在,
        // the badge stays and nothing opens.
        server.messages.removeIf { it["id"].asString == "m1" }
        row(a, titles[1]).performClick()
        waitUntil { lastToast() == "消息不存在" }
        assertTrue(badge(a, titles[1]))
        assertNull(nextStarted(a))
    }

    @Test
    fun pullDownReplacesListWithServerOne() {
        val a = open()
        server.messages.add(JsonObject().apply { addProperty("id", "m9"); addProperty("isMessage", 1); addProperty("driverId", "1")
            // The far-future createTime puts the new notice first once the list is replaced.
            addProperty("title", "新的系统消息"); addProperty("createTime", "2099-01-01 08:00:00") })
        // The SwipeRefreshLayout's private mListener is read by reflection and called, just as a
        // pull-down would call it; the list's grandparent is taken to be that layout.
        val swipe = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (swipe.get(list(a, 0).parent.parent) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitUntil { rows(a, 0).size == 5 }
        assertEquals(listOf("新的系统消息") + titles, rows(a, 0).map { texts(it)[2] })
    }

    @Test
    fun clearOnNoticesAsksThenClearsServerAndList() {
        val a = open()
        // Cancelling leaves both the list and the server with all four notices.
        assertEquals("您确定要清空所有公告消息吗？", clear(a, false))
        settle(500)
        assertEquals(4, rows(a, 0).size)
        assertEquals(4, serverList().size)
        val clearRoute = server.routes["driver/message/clear"]!!
        // The swapped route fails with code 1, so the failure toast shows and the list keeps its
        // rows; the original route is restored afterwards.
        server.routes["driver/message/clear"] = { throw ApiError(1, "清空失败") }
        clear(a, true)
        waitUntil { lastToast() == "清空失败" }
        assertEquals(4, rows(a, 0).size)
        server.routes["driver/message/clear"] = clearRoute
        clear(a, true)
        waitUntil { rows(a, 0).isEmpty() }
        assertEquals("清除成功", lastToast())
        assertTrue(texts(a.window.decorView).contains("您当前没有公告消息"))
        assertEquals(0, serverList().size)
    }

    /**
     * Stores an incoming text from `from` with a fixed time, without any network delivery.
     */
    private fun receive(from: String, text: String, time: Long) =
        chat.saveMessage(EMMessage(EMMessage.Type.TXT, EMTextMessageBody(text), from, "", EMMessage.Direct.RECEIVE).apply { msgTime = time })

    @Test
    fun chatsListConversationsNewestFirstAndOpenChat() {
        receive("p7", "师傅到哪了", 1000)
        receive("p7", "我在门口", 2000)
        // p8's only message is sent at 3000, later than both of p7's, so p8 sorts first.
        chat.sendMessage(EMMessage.createTxtSendMessage("马上到", "p8").apply { msgTime = 3000 })
        val c = launch<MessageCenterActivity>()
        val a = c.get()
        waitUntil { rows(a, 0).size == 4 }
        a.findViewById<android.support.v4.view.ViewPager>(R.id.mViewPager).currentItem = 1
        waitUntil { rows(a, 1).size == 2 }
        val time = java.text.SimpleDateFormat("HH:mm").format(java.util.Date(3000))
        // A conversation with only a sent message shows name, last text and time, with no unread
        // count.
        assertEquals(listOf("p8", "马上到", time), texts(rows(a, 1)[0]))
        // p7's two received messages give an unread count of "2".
        assertEquals(listOf("p7", "我在门口", java.text.SimpleDateFormat("HH:mm").format(java.util.Date(2000)), "2"), texts(rows(a, 1)[1]))
        rows(a, 1)[1].performClick()
        val next = nextStarted(a)!!
        assertEquals(ChatActivity::class.java.name, next.component!!.className)
        assertEquals("p7", next.getStringExtra("id"))
        launch<ChatActivity>(next)
        // Opening p9 starts a conversation with no messages, so it stays off the list.
        launch<ChatActivity>(android.content.Intent(app, ChatActivity::class.java).putExtra("id", "p9"))
        // Pausing and resuming refreshes the chat list, which drops p7's unread count and leaves
        // three texts in its row.
        c.pause().resume()
        settle()
        assertEquals(listOf("p8", "p7"), rows(a, 1).map { texts(it)[0] })
        assertEquals(3, texts(rows(a, 1)[1]).size)
    }

    @Test
    fun clearOnChatsAsksThenClearsConversationsOnly() {
        receive("p7", "师傅到哪了", 1000)
        val a = open()
        a.findViewById<android.support.v4.view.ViewPager>(R.id.mViewPager).currentItem = 1
        waitUntil { rows(a, 1).size == 1 }
        assertEquals("您确定要清空所有聊天消息吗？", clear(a, false))
        assertEquals(1, rows(a, 1).size)
        // Clearing on the chat page deletes every conversation but leaves the server's notices and
        // page 0 untouched.
        clear(a, true)
        waitUntil { rows(a, 1).isEmpty() }
        assertTrue(chat.allConversations.isEmpty())
        assertEquals(4, serverList().size)
        assertEquals(4, rows(a, 0).size)
    }
}
