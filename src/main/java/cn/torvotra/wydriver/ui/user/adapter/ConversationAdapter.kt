/*
 * Binds chat conversation rows: the peer's name and avatar, an unread badge, and a digest and time
 * taken from the last message.
 */
package cn.torvotra.wydriver.ui.user.adapter

import android.widget.TextView
import cn.torvotra.wydriver.R
import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.ext.DateUtils
import cn.kt.baselib.ext.ViewUtils
import com.facebook.drawee.view.SimpleDraweeView
import com.hyphenate.chat.EMConversation
import com.hyphenate.easeui.utils.EaseCommonUtils
import com.hyphenate.easeui.utils.EaseSmileUtils
import com.hyphenate.easeui.utils.EaseUserUtils

class ConversationAdapter(mData: ArrayList<EMConversation>) : HFRecyclerAdapter<EMConversation>(mData, R.layout.item_list_conversation) {

    override fun onBind(holder: ViewHolder, position: Int, data: EMConversation) {

        val iconImageView = holder.findView<SimpleDraweeView>(R.id.headView)
        val nameTextView = holder.findView<TextView>(R.id.tv_name)

        // The chat UI helper fills the name and avatar from the conversation id.
        EaseUserUtils.setUserInfo(data.conversationId(), nameTextView, iconImageView)

        val unreadCountTextView = holder.findView<TextView>(R.id.tv_unRead)
        // The badge is made invisible rather than gone, so it keeps its space in the row when
        // there are no unread messages.
        if (data.unreadMsgCount > 0) {
            unreadCountTextView.text = data.unreadMsgCount.toString()
            ViewUtils.visible(unreadCountTextView)
        } else {
            ViewUtils.invisible(unreadCountTextView)
        }

        // Content and time come from the last message. With zero messages, lastMessage is never
        // read and both are cleared, so a recycled row shows nothing of its last conversation.
        if (data.allMsgCount != 0) {
            val lastMessage = data.lastMessage

            // The message is first reduced to a digest text, then smiley codes in it are turned
            // into spans, which is why the view gets a spannable buffer.
            val digest = EaseSmileUtils.getSmiledText(getContext(), EaseCommonUtils.getMessageDigest(lastMessage, getContext()))
            holder.setTextWithType(R.id.tv_content, digest, TextView.BufferType.SPANNABLE)
            // Only hour and minute are shown, for example 14:05, with no date.
            holder.setText(R.id.tv_time, DateUtils.format(lastMessage.msgTime, "HH:mm"))
        } else {
            holder.setText(R.id.tv_content, "")
            holder.setText(R.id.tv_time, "")
        }
    }

}
