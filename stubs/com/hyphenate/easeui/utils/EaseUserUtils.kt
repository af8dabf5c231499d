// Stand-in for the app's customised EaseUI EaseUserUtils: no user profiles exist locally, so the chat id is the name.
package com.hyphenate.easeui.utils

import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView

object EaseUserUtils {
    @JvmStatic
    fun setUserInfo(username: String, nameView: TextView, avatar: SimpleDraweeView) {
        nameView.text = username
    }
}
