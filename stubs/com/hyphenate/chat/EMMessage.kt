// Stand-in for the Hyphenate chat SDK's EMMessage and its bodies (text, location, image), kept in memory.
package com.hyphenate.chat

class EMMessage(val type: Type, val body: EMMessageBody, var from: String, var to: String, val direct: Direct) {
    enum class Type { TXT, IMAGE, LOCATION }
    enum class Direct { SEND, RECEIVE }

    var msgTime: Long = System.currentTimeMillis()
    var isUnread = direct == Direct.RECEIVE

    fun conversationId() = if (direct == Direct.SEND) to else from

    companion object {
        /**
         * Sent messages get an empty sender here, whereas the SDK fills in the logged-in user.
         */
        @JvmStatic
        fun createTxtSendMessage(content: String, to: String) =
            EMMessage(Type.TXT, EMTextMessageBody(content), "", to, Direct.SEND)

        @JvmStatic
        fun createLocationSendMessage(latitude: Double, longitude: Double, address: String, to: String) =
            EMMessage(Type.LOCATION, EMLocationMessageBody(address, latitude, longitude), "", to, Direct.SEND)

        @JvmStatic
        fun createImageSendMessage(localUrl: String, to: String) =
            EMMessage(Type.IMAGE, EMImageMessageBody(localUrl), "", to, Direct.SEND)
    }
}

abstract class EMMessageBody

class EMTextMessageBody(val message: String) : EMMessageBody()

class EMLocationMessageBody(val address: String, val latitude: Double, val longitude: Double) : EMMessageBody()

/** localUrl: a file:// or content:// uri string of the picture on this device. */
class EMImageMessageBody(val localUrl: String) : EMMessageBody()
