/*
 * Exercises ChatActivity with the chat SDK's conversation store for peer p1. open starts the
 * screen and waits until the fragment tagged "chat" has a view. pick taps an input-menu item and
 * returns the startActivityForResult intent. Each test then feeds a result back by hand and reads
 * the stored messages and the ListView bubbles. forgetChats deletes every conversation after each
 * test, so messages holds only the current test's sends.
 */
package cn.torvotra.wydriver.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import cn.torvotra.wydriver.AppTest
import cn.torvotra.wydriver.R
import cn.torvotra.wydriver.application.MApplication
import cn.torvotra.wydriver.ui.express_car.ChatMapActivity
import com.amap.api.maps.model.LatLng
import com.hyphenate.chat.EMClient
import com.hyphenate.chat.EMImageMessageBody
import com.hyphenate.chat.EMLocationMessageBody
import com.hyphenate.easeui.widget.EaseChatInputMenu
import me.nereo.multi_image_selector.MultiImageSelectorActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ChatActivityTest : AppTest() {
    private val chat get() = EMClient.getInstance().chatManager()
    /**
     * getConversation is non-null only once p1 has a message, so this is read after a send.
     */
    private val messages get() = chat.getConversation("p1")!!.allMessages

    @After
    fun forgetChats() = chat.allConversations.keys.toList().forEach { chat.deleteConversation(it) }

    /**
     * type travels as an extra: 0 shows the input menu and 1 hides it behind rl_chat_not; settle
     * afterwards lets the fragment finish loading.
     */
    private fun open(type: Int = 0): ChatActivity =
        launch<ChatActivity>(Intent(app, ChatActivity::class.java).putExtra("id", "p1").putExtra("type", type)).get()
            .also { a -> waitUntil { a.supportFragmentManager.findFragmentByTag("chat")?.view != null }; settle() }

    /**
     * Depth-first, returning the first view of class c in child order, or null.
     */
    private fun <T : View> find(v: View, c: Class<T>): T? = if (c.isInstance(v)) c.cast(v) else
        (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), c) } }

    private fun menu(a: Activity) = find(a.window.decorView, EaseChatInputMenu::class.java)!!
    private fun bubbles(a: Activity) = find(a.window.decorView, ListView::class.java)!!.let { texts(it) }

    /**
     * Returns the intent recorded by startActivityForResult; it is read from the activity's
     * shadow, so no activity is launched.
     */
    private fun pick(a: ChatActivity, item: String): Intent {
        allViews(menu(a)).first { it.text == item }.performClick()
        return shadowOf(a).nextStartedActivityForResult.intent
    }

    /**
     * Collects only leaf TextViews; a ViewGroup is never included itself.
     */
    private fun allViews(v: View): List<android.widget.TextView> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { allViews(v.getChildAt(it)) } else listOfNotNull(v as? android.widget.TextView)

    @Test
    fun textSentIsListedAndStored() {
        val a = open()
        assertEquals(View.VISIBLE, menu(a).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.rl_chat_not).visibility)
        menu(a).editText.setText("我已到达上车点")
        menu(a).sendButton.performClick()
        settle()
        assertEquals(listOf("我已到达上车点"), bubbles(a))
        assertEquals("p1", messages.single().to)
    }

    @Test
    fun typeOneHidesInputAndShowsNotice() {
        val a = open(1)
        assertEquals(View.GONE, menu(a).visibility)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.rl_chat_not).visibility)
    }

    @Test
    fun locationItemSendsMapResultAndBubbleOpensViewer() {
        val a = open()
        val req = pick(a, "位置")
        assertEquals(ChatMapActivity::class.java.name, req.component!!.className)
        // Set before launching the map screen, whose send button uses these as the position it
        // returns.
        MApplication.lat = 30.2436
        MApplication.lng = 120.1823
        val map = launch<ChatMapActivity>(req).get()
        map.findViewById<View>(R.id.tv_send).performClick()
        assertTrue(map.isFinishing)
        // launch does not pass results back, so the map's result code and intent are delivered to
        // the chat by hand.
        shadowOf(a).receiveResult(req, shadowOf(map).resultCode, shadowOf(map).resultIntent)
        settle()
        val body = messages.single().body as EMLocationMessageBody
        assertEquals(30.2436, body.latitude, 1e-9)
        assertEquals(120.1823, body.longitude, 1e-9)
        val bubble = allViews(find(a.window.decorView, ListView::class.java)!!).single()
        // A location bubble shows "[位置] " followed by the address stored in the message body.
        assertEquals("[位置] ${body.address}", bubble.text.toString())
        bubble.performClick()
        val view = nextStarted(a)!!
        assertEquals(ViewChatMapActivity::class.java.name, view.component!!.className)
        // The viewer receives the same coordinates as a LatLng under "latLng", plus the address.
        assertEquals(LatLng(30.2436, 120.1823), view.getParcelableExtra<LatLng>("latLng"))
        assertEquals(body.address, view.getStringExtra("address"))
        val shown = launch<ViewChatMapActivity>(view).get()
        assertEquals(body.address, shown.findViewById<android.widget.TextView>(R.id.tv_address).text.toString())
        // Opened for viewing, the map screen hides its send button.
        assertEquals(View.GONE, shown.findViewById<View>(R.id.tv_send).visibility)
    }

    @Test
    fun mapWithoutFixRefusesToSend() {
        // Zero coordinates count as no fix: the screen toasts and does not finish.
        MApplication.lat = 0.0
        MApplication.lng = 0.0
        val map = launch<ChatMapActivity>()
        map.get().findViewById<View>(R.id.tv_send).performClick()
        assertEquals("暂未获取到当前位置", lastToast())
        assertFalse(map.get().isFinishing)
    }

    @Test
    fun pictureItemSendsEachChosenImage() {
        val a = open()
        val req = pick(a, "图片")
        assertEquals(MultiImageSelectorActivity::class.java.name, req.component!!.className)
        val paths = arrayListOf("/sdcard/DCIM/a.jpg", "/sdcard/DCIM/b.jpg")
        // RESULT_OK with two paths sends two image messages whose localUrl keeps the chosen order.
        shadowOf(a).receiveResult(req, Activity.RESULT_OK, Intent().putStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT, paths))
        settle()
        assertEquals(paths, messages.map { (it.body as EMImageMessageBody).localUrl })
        // RESULT_CANCELED is ignored even with paths attached, so the count stays at 2.
        shadowOf(a).receiveResult(req, Activity.RESULT_CANCELED, Intent().putStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT, paths))
        settle()
        assertEquals(2, messages.size)
    }

    @Test
    fun refusedRecordPermissionWarnsButChatStays() {
        // Denied before open, so the activity asks for RECORD_AUDIO when it starts.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        val a = open()
        val asked = shadowOf(a).lastRequestedPermission
        assertTrue(Manifest.permission.RECORD_AUDIO in asked.requestedPermissions)
        // Answers the request with every permission refused, as a user declining the prompt would.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        waitUntil { lastToast() == "请先授权录音必须的权限！" }
        assertEquals(View.VISIBLE, menu(a).visibility)
    }
}
