/*
 * Thin extension and top-level helpers for views, toasts, money and time text, and RxJava
 * scheduling. Most forward to cn.kt.baselib.utils, so both packages offer the same calls.
 */
package cn.kt.baselib.ext

import android.app.Activity
import android.arch.lifecycle.LifecycleOwner
import android.content.Context
import android.view.View
import android.widget.TextView
import android.widget.Toast
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.autoDispose
import cn.kt.baselib.utils.format
import cn.kt.baselib.utils.ioScheduler
import cn.kt.baselib.utils.mainScheduler
import io.reactivex.Flowable
import io.reactivex.disposables.Disposable

/**
 * Ties the disposable to the owner's lifecycle, disposing it on destroy.
 */
fun addDisposable(d: Disposable, owner: LifecycleOwner) = d.autoDispose(owner)

/**
 * Null reads as 0.0, giving "0.00".
 */
fun formatMoney(v: Double?): String = v.format()

/** "yyyy-MM-dd HH:mm:ss" shown as "yyyy-MM-dd HH:mm". */
fun String?.formatTime(): CharSequence = this?.let { DateUtils.format(DateUtils.parse(it), "yyyy-MM-dd HH:mm") } ?: ""

fun View.show() {
    visibility = View.VISIBLE
}

fun View.hide() {
    visibility = View.GONE
}

/**
 * Gets a JVM name of its own because the View.show extension above already compiles to a static
 * show(View).
 */
@JvmName("showView")
fun show(v: View) = v.show()

@JvmName("hideView")
fun hide(v: View) = v.hide()

/**
 * Only picks the subscribe thread; results stay on it unless mainThread follows.
 */
fun <T> Flowable<T>.ioThread(): Flowable<T> = ioScheduler()

fun <T> Flowable<T>.mainThread(): Flowable<T> = mainScheduler()

fun <T> Flowable<T>.scheduleRequest(): Flowable<T> = applySchedulers()

/** Back to the plain enabled state before the caller sets text and enabled anew. */
fun TextView.resetView() {
    isEnabled = true
}

/**
 * Reveals the given view and makes its click act as the system back.
 */
fun Activity.showBackButton(back: View) {
    back.visibility = View.VISIBLE
    back.setOnClickListener { onBackPressed() }
}

fun Context.showToast(msg: String) {
    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
