/*
 * Gives screen size in pixels: Context versions refresh display metrics from the default display,
 * then read width or height; View versions use their context, and Fragment versions return 0 when
 * detached.
 */
package cn.kt.baselib.ext

import android.content.Context
import android.support.v4.app.Fragment
import android.view.View
import org.jetbrains.anko.windowManager

/**
 * 位置 & 尺寸 拓展
 */

/**
 * 屏幕宽度
 */
fun Context.screenWidth(): Int {
    val dm = resources.displayMetrics
    windowManager.defaultDisplay.getMetrics(dm)
    return dm.widthPixels
}

/**
 * 屏幕宽度
 */
fun Fragment.screenWidth() = activity?.screenWidth() ?: 0

fun View.screenWidth(): Int {
    return context.screenWidth()
}

/**
 * 屏幕高度
 */
fun Context.screenHeight(): Int {
    val dm = resources.displayMetrics
    windowManager.defaultDisplay.getMetrics(dm)
    return dm.heightPixels
}

/**
 * 屏幕高度
 */
fun Fragment.screenHeight() = context?.screenHeight() ?: 0

fun View.screenHeight(): Int {
    return context.screenHeight()
}
