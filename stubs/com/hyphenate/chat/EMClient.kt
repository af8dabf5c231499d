// Stand-in for the Hyphenate chat SDK's EMClient: one in-memory chat manager on this device, no chat server.
package com.hyphenate.chat

class EMClient private constructor() {
    /**
     * Ready at once, whereas the SDK's chat manager works only after EMClient.init.
     */
    private val chatManager = EMChatManager()

    fun chatManager() = chatManager

    companion object {
        private val instance = EMClient()

        @JvmStatic
        fun getInstance() = instance
    }
}
