/*
 * Lists the local chat conversations held by EMClient's chat manager, keeping only those with at
 * least one message and putting the newest last message first. Tapping a row opens ChatActivity
 * with that conversation's id as the "id" extra. The conversations list is the adapter's own
 * backing list, so refresh rebuilds it in place and then notifies the adapter. Refresh runs on
 * first visibility, on every resume, and after clearMessages deletes every conversation.
 */
package cn.torvotra.wydriver.ui.user.notice

import android.support.v7.widget.LinearLayoutManager
import android.view.View
import cn.torvotra.wydriver.R
import cn.torvotra.wydriver.ui.ChatActivity
import cn.torvotra.wydriver.ui.user.adapter.ConversationAdapter
import cn.kt.baselib.fragment.BaseFragment
import com.hyphenate.chat.EMClient
import com.hyphenate.chat.EMConversation
import kotlinx.android.synthetic.main.fragment_chat_list.*
import org.jetbrains.anko.support.v4.startActivity

/**
 * 聊天消息
 */
class ChatListFragment : BaseFragment() {
    private val conversations = ArrayList<EMConversation>()
    private val conversationAdapter by lazy { ConversationAdapter(conversations) }

    override fun contentViewId() = R.layout.fragment_chat_list

    override fun onFirstVisibleToUser() {
        rv_chat.layoutManager = LinearLayoutManager(context)
        rv_chat.adapter = conversationAdapter
        conversationAdapter.setOnItemClickListener { _, position ->
            startActivity<ChatActivity>("id" to conversations[position].conversationId())
        }
        refresh()
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    /**
     * 清空本地聊天记录
     */
    fun clearMessages() {
        val chatManager = EMClient.getInstance().chatManager()
        // The keys are copied to a list first, so deleting does not change the key set being
        // iterated.
        chatManager.allConversations.keys.toList().forEach { chatManager.deleteConversation(it) }
        refresh()
    }

    private fun refresh() {
        conversations.clear()
        conversations.addAll(EMClient.getInstance().chatManager().allConversations.values
            .filter { it.allMsgCount > 0 }.sortedByDescending { it.lastMessage.msgTime })
        conversationAdapter.notifyDataSetChanged()
        tv_empty?.visibility = if (conversations.isEmpty()) View.VISIBLE else View.GONE
    }
}
