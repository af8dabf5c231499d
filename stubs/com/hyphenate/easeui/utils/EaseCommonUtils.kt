// Stand-in for EaseUI's EaseCommonUtils: the one-line digest of a message.
package com.hyphenate.easeui.utils

import android.content.Context
import com.hyphenate.chat.EMLocationMessageBody
import com.hyphenate.chat.EMMessage
import com.hyphenate.chat.EMTextMessageBody

object EaseCommonUtils {
    /**
     * The context is unused here, whereas EaseUI reads these labels from string resources.
     */
    @JvmStatic
    fun getMessageDigest(message: EMMessage, context: Context): String = when (val body = message.body) {
        is EMTextMessageBody -> body.message
        is EMLocationMessageBody -> "[位置] ${body.address}"
        else -> "[图片]"
    }
}
