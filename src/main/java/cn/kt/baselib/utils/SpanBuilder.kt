/*
 * Wraps one SpannableString that every call marks in place, each call returning the builder for
 * chaining. build hands back that same string, so spans added after build still show in it.
 * StyleBuilder and PhoneMask only give these calls other names.
 */
package cn.kt.baselib.utils

import android.content.Context
import android.graphics.Typeface
import android.support.annotation.ColorRes
import android.support.v4.content.ContextCompat
import android.text.SpannableString
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan

/** Colour, size (sp) and bold spans over ranges of [text]. */
open class SpanBuilder(text: String) {
    private val span = SpannableString(text)

    /**
     * Exclusive at both ends, so text inserted at a boundary stays unstyled. Ranges run from start
     * up to but not including end, so (0, 3) covers the first three characters.
     */
    private fun set(what: Any, start: Int, end: Int) = apply { span.setSpan(what, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }

    fun color(ctx: Context, start: Int, end: Int, @ColorRes colorRes: Int) =
        set(ForegroundColorSpan(ContextCompat.getColor(ctx, colorRes)), start, end)

    /**
     * true makes the size device-independent instead of raw pixels.
     */
    fun size(start: Int, end: Int, sizeSp: Int) = set(AbsoluteSizeSpan(sizeSp, true), start, end)

    fun applySize(start: Int, end: Int, sizeSp: Int) = size(start, end, sizeSp)

    fun style(start: Int, end: Int) = set(StyleSpan(Typeface.BOLD), start, end)

    fun build(): CharSequence = span
}

class StyleBuilder(text: String) : SpanBuilder(text) {
    fun setColor(ctx: Context, start: Int, end: Int, @ColorRes colorRes: Int) = apply { color(ctx, start, end, colorRes) }

    fun setSize(start: Int, end: Int, sizeSp: Int) = apply { size(start, end, sizeSp) }
}

class PhoneMask(text: String) : SpanBuilder(text) {
    /**
     * Sets a text size of sizeSp over the range.
     */
    fun encode(start: Int, end: Int, sizeSp: Int) = apply { size(start, end, sizeSp) }

    /**
     * Makes the range bold.
     */
    fun hide(start: Int, end: Int) = apply { style(start, end) }

    fun toText(): CharSequence = build()
}
