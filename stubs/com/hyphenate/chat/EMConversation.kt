// Stand-in for the Hyphenate chat SDK's EMConversation: the messages of one single chat, in memory.
package com.hyphenate.chat

class EMConversation internal constructor(private val id: String) {
    val allMessages: MutableList<EMMessage> = java.util.Collections.synchronizedList(ArrayList())

    fun conversationId() = id

    val unreadMsgCount: Int
        get() = allMessages.count { it.isUnread }

    val allMsgCount: Int
        get() = allMessages.size

    /** Only valid when allMsgCount > 0. */
    val lastMessage: EMMessage
        get() = allMessages.last()

    fun markAllMessagesAsRead() {
        allMessages.forEach { it.isUnread = false }
    }
}
