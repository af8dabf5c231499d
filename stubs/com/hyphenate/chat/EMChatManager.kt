// Stand-in for the Hyphenate chat SDK's EMChatManager: conversations and messages kept in memory on this device.
package com.hyphenate.chat

import com.hyphenate.EMMessageListener
import java.util.concurrent.CopyOnWriteArrayList

class EMChatManager internal constructor() {
    private val conversations = LinkedHashMap<String, EMConversation>()
    private val listeners = CopyOnWriteArrayList<EMMessageListener>()

    val allConversations: Map<String, EMConversation>
        get() = conversations

    @Synchronized
    fun getConversation(id: String, createIfNotExists: Boolean = false): EMConversation? =
        conversations[id] ?: if (createIfNotExists) EMConversation(id).also { conversations[id] = it } else null

    /** Stores a sent message in its conversation. */
    fun sendMessage(message: EMMessage) {
        // The message is only appended in memory. Unlike Hyphenate, nothing is sent to a server
        // and no status callback fires.
        getConversation(message.conversationId(), true)!!.allMessages.add(message)
    }

    /** Stores a message; a received one is handed to the registered listeners. */
    fun saveMessage(message: EMMessage) {
        sendMessage(message)
        if (message.direct == EMMessage.Direct.RECEIVE) {
            listeners.forEach { it.onMessageReceived(mutableListOf(message)) }
        }
    }

    @Synchronized
    fun deleteConversation(id: String): Boolean = conversations.remove(id) != null

    fun addMessageListener(listener: EMMessageListener) {
        listeners.addIfAbsent(listener)
    }

    fun removeMessageListener(listener: EMMessageListener) {
        listeners.remove(listener)
    }
}
