// Stand-in for the app's customised EaseUI EaseChatFragment: a small single-chat screen built in code (no resources)
// over the in-memory chat stand-in. Argument "userId" = the other side's chat id; request 1 returns a location.
package com.hyphenate.easeui.ui

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.hyphenate.EMMessageListener
import com.hyphenate.chat.EMClient
import com.hyphenate.chat.EMConversation
import com.hyphenate.chat.EMImageMessageBody
import com.hyphenate.chat.EMMessage
import com.hyphenate.easeui.utils.EaseCommonUtils
import com.hyphenate.easeui.utils.EaseSmileUtils
import com.hyphenate.easeui.widget.EaseChatInputMenu

open class EaseChatFragment : Fragment() {
    protected lateinit var inputMenu: EaseChatInputMenu
    protected lateinit var listView: ListView
    protected lateinit var conversation: EMConversation
    protected var toChatUsername = ""
    private val messages = ArrayList<EMMessage>()

    private val messageListener = object : EMMessageListener {
        override fun onMessageReceived(messages: MutableList<EMMessage>?) {
            activity?.runOnUiThread { refresh() }
        }

        override fun onCmdMessageReceived(messages: MutableList<EMMessage>?) {}
        override fun onMessageRead(messages: MutableList<EMMessage>?) {}
        override fun onMessageDelivered(messages: MutableList<EMMessage>?) {}
        override fun onMessageRecalled(messages: MutableList<EMMessage>?) {}
        override fun onMessageChanged(message: EMMessage?, change: Any?) {}
    }

    private val adapter = object : BaseAdapter() {
        override fun getCount() = messages.size
        override fun getItem(position: Int) = messages[position]
        override fun getItemId(position: Int) = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val message = messages[position]
            val ctx = parent.context
            val d = ctx.resources.displayMetrics.density
            val body = message.body
            val bubble = if (body is EMImageMessageBody) ImageView(ctx).apply {
                adjustViewBounds = true
                maxWidth = (160 * d).toInt()
                maxHeight = (160 * d).toInt()
                setImageBitmap(BitmapFactory.decodeFile(body.localUrl, BitmapFactory.Options().apply { inSampleSize = 4 }))
            } else TextView(ctx).apply {
                // Text and location messages both show as their one-line digest, unlike EaseUI's
                // separate row layouts for each message type.
                text = EaseSmileUtils.getSmiledText(ctx, EaseCommonUtils.getMessageDigest(message, ctx))
                textSize = 16f
                setTextColor(Color.BLACK)
                maxWidth = (240 * d).toInt()
            }
            val send = message.direct == EMMessage.Direct.SEND
            bubble.setPadding((10 * d).toInt(), (7 * d).toInt(), (10 * d).toInt(), (7 * d).toInt())
            bubble.setBackgroundColor(if (send) 0xFFB2E281.toInt() else Color.WHITE)
            bubble.setOnClickListener { onMsgBubbleClick(message) }
            return FrameLayout(ctx).apply {
                setPadding((10 * d).toInt(), (5 * d).toInt(), (10 * d).toInt(), (5 * d).toInt())
                addView(bubble, FrameLayout.LayoutParams(-2, -2, if (send) Gravity.END else Gravity.START))
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val ctx = inflater.context
        listView = ListView(ctx).apply {
            setBackgroundColor(0xFFF0F0F0.toInt())
            divider = null
            transcriptMode = ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL
        }
        inputMenu = EaseChatInputMenu(ctx)
        // the app's ChatFragment swaps the input menu for this view (id rl_chat_not) in read-only chats
        val chatNot = TextView(ctx).apply {
            id = ctx.resources.getIdentifier("rl_chat_not", "id", ctx.packageName)
            text = "当前行程不能发送消息"
            gravity = Gravity.CENTER
            setPadding(0, 40, 0, 40)
            visibility = View.GONE
        }
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            addView(listView, LinearLayout.LayoutParams(-1, 0, 1f))
            addView(chatNot)
            addView(inputMenu)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    protected open fun initView() {
        toChatUsername = arguments?.getString("userId") ?: ""
        conversation = EMClient.getInstance().chatManager().getConversation(toChatUsername, true)!!
        listView.adapter = adapter
        inputMenu.registerExtendMenuItem("图片", ITEM_PICTURE)
        inputMenu.registerExtendMenuItem("位置", ITEM_LOCATION)
        inputMenu.onExtendMenuItemClick = { chatExtendMenuItemClick(it) }
        inputMenu.sendButton.setOnClickListener {
            val text = inputMenu.editText.text.toString()
            if (text.isNotBlank()) {
                sendTextMessage(text)
                inputMenu.editText.setText("")
            }
        }
    }

    override fun onResume() {
        super.onResume()
        EMClient.getInstance().chatManager().addMessageListener(messageListener)
        refresh()
    }

    override fun onPause() {
        super.onPause()
        EMClient.getInstance().chatManager().removeMessageListener(messageListener)
    }

    protected fun refresh() {
        conversation.markAllMessagesAsRead()
        messages.clear()
        messages.addAll(conversation.allMessages)
        adapter.notifyDataSetChanged()
    }

    /** Returns true when the item was handled. */
    protected open fun chatExtendMenuItemClick(itemId: Int): Boolean = false

    /** Returns true when the click was handled. */
    protected open fun onMsgBubbleClick(message: EMMessage?): Boolean = false

    /** No voice messages in this stand-in: nothing is handled. */
    protected open fun handlePressToSpeakBtnTouch(v: View, event: MotionEvent): Boolean = false

    protected fun sendTextMessage(content: String) = sendMessage(EMMessage.createTxtSendMessage(content, toChatUsername))

    protected fun sendLocationMessage(latitude: Double, longitude: Double, address: String) =
        sendMessage(EMMessage.createLocationSendMessage(latitude, longitude, address, toChatUsername))

    protected fun sendPicByUri(uri: Uri) = sendMessage(EMMessage.createImageSendMessage(uri.path ?: uri.toString(), toChatUsername))

    protected fun sendMessage(message: EMMessage) {
        EMClient.getInstance().chatManager().sendMessage(message)
        refresh()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the map result is handled here, whereas EaseUI's fragment also takes camera and
        // gallery results.
        if (requestCode == REQUEST_CODE_MAP && resultCode == Activity.RESULT_OK && data != null) {
            sendLocationMessage(data.getDoubleExtra("latitude", 0.0), data.getDoubleExtra("longitude", 0.0),
                data.getStringExtra("address") ?: "")
        }
    }

    companion object {
        const val ITEM_PICTURE = 2
        const val ITEM_LOCATION = 3
        const val REQUEST_CODE_MAP = 1
    }
}
