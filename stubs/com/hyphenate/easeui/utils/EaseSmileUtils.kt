// Stand-in for EaseUI's EaseSmileUtils: no emoji set is bundled, so the text comes back as a plain Spannable.
package com.hyphenate.easeui.utils

import android.content.Context
import android.text.Spannable
import android.text.SpannableString

object EaseSmileUtils {
    @JvmStatic
    fun getSmiledText(context: Context, text: CharSequence): Spannable = SpannableString(text)
}
