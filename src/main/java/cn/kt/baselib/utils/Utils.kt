/*
 * Shared Kotlin extensions for RxJava thread switching, lifecycle-bound disposal and view
 * visibility. They also cover money and time text, dialling, phone masking, logging, toasts, MD5
 * hex, and defaulted reads from a Gson JsonObject. Several names share one body, so any of them
 * can be called. The JsonObject readers forward to cn.kt.baselib.ext.
 */
package cn.kt.baselib.utils

import android.arch.lifecycle.GenericLifecycleObserver
import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleOwner
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v4.app.Fragment
import android.util.Log
import android.view.View
import android.widget.Toast
import cn.kt.baselib.ext.DateUtils
import com.google.gson.JsonObject
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.security.MessageDigest
import java.util.Locale
import cn.kt.baselib.ext.optBoolean as extOptBoolean
import cn.kt.baselib.ext.optDouble as extOptDouble
import cn.kt.baselib.ext.optInt as extOptInt
import cn.kt.baselib.ext.optString as extOptString

/* schedulers: request on io, result on the main thread */
fun <T> Flowable<T>.applySchedulers(): Flowable<T> = subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

/**
 * The Observable counterpart of the Flowable version above.
 */
fun <T> Observable<T>.applySchedulers(): Observable<T> = subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

fun <T> Flowable<T>.applyFlowableSchedulers(): Flowable<T> = applySchedulers()

fun <T> Flowable<T>.defaultScheduler(): Flowable<T> = applySchedulers()


/**
 * Only moves subscription to io; pair it with mainScheduler to get results on the main thread.
 */
fun <T> Flowable<T>.ioScheduler(): Flowable<T> = subscribeOn(Schedulers.io())

fun <T> Flowable<T>.applyIoScheduler(): Flowable<T> = ioScheduler()

fun <T> Flowable<T>.mainScheduler(): Flowable<T> = observeOn(AndroidSchedulers.mainThread())

/** Disposes when [owner] is destroyed. */
fun Disposable.autoDispose(owner: LifecycleOwner) {
    // GenericLifecycleObserver receives every event, but only ON_DESTROY acts. It disposes and
    // then unregisters, so the owner no longer holds this observer.
    owner.lifecycle.addObserver(object : GenericLifecycleObserver {
        override fun onStateChanged(source: LifecycleOwner?, event: Lifecycle.Event?) {
            if (event == Lifecycle.Event.ON_DESTROY) {
                dispose()
                owner.lifecycle.removeObserver(this)
            }
        }
    })
}

fun Disposable.bindLifecycle(owner: LifecycleOwner) = autoDispose(owner)

/* visibility */
fun View?.show() {
    // Null-safe: a null view is ignored.
    this?.visibility = View.VISIBLE
}

fun View?.hide() {
    this?.visibility = View.GONE
}

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.gone() {
    visibility = View.GONE
}

fun View.invisible() {
    visibility = View.INVISIBLE
}

/**
 * These get their own JVM names because the extensions above already compile to show(View),
 * hide(View) and so on.
 */
@JvmName("showView")
fun show(v: View) = v.show()

@JvmName("hideView")
fun hide(v: View) = v.hide()

@JvmName("goneView")
fun gone(v: View) = v.gone()

@JvmName("invisibleView")
fun invisible(v: View) = v.invisible()

/* money: two decimals, e.g. 25.0 -> "25.00" */
fun Double?.format(): String = String.format(Locale.US, "%.2f", this ?: 0.0)

/**
 * Same as format above, which uses Locale.US so the separator is always a dot: 1234.5 gives
 * "1234.50" and null gives "0.00".
 */
fun Double?.formatMoney(): String = format()

fun Double.formatAmount(): String = format()

fun formatNumber(v: Double): String = v.format()

/* dates "yyyy-MM-dd HH:mm:ss" -> epoch millis */
fun String.toTimeMillis(): Long = DateUtils.parse(this)

/**
 * Same parse as toTimeMillis; a string not matching the pattern gives 0.
 */
fun String.toLocalTime(): Long = DateUtils.parse(this)

fun Context.callPhone(phone: String) {
    // ACTION_DIAL opens the dialler with the number filled in and needs no call permission.
    startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")))
}

/** "13812345678" -> "138****5678" */
fun String?.hidePhone(): String = when {
    this == null -> ""
    // Masks the characters at indices 3 to 6 of any string of 11 or more characters and keeps the
    // rest, so a 12-character string keeps its last five.
    length >= 11 -> replaceRange(3, 7, "****")
    else -> this
}

fun Any.log(msg: String) {
    // The tag is the receiver's simple class name, which is empty for anonymous classes.
    Log.d(javaClass.simpleName, msg)
}

fun Fragment.showToast(msg: String) {
    // Skips the toast when the fragment has no context, that is, when it is not attached.
    context?.let { Toast.makeText(it, msg, Toast.LENGTH_SHORT).show() }
}

/** Lowercase hex MD5 of the UTF-8 text. */
fun sign(s: String): String =
    MessageDigest.getInstance("MD5").digest(s.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

/**
 * These share their names with the ext versions, so those are imported under aliases to call
 * through.
 */
fun JsonObject.optString(key: String, defValue: String = ""): String = extOptString(key, defValue)

fun JsonObject.optInt(key: String, defValue: Int = 0): Int = extOptInt(key, defValue)

fun JsonObject.optDouble(key: String, defValue: Double = 0.0): Double = extOptDouble(key, defValue)

fun JsonObject.optBoolean(key: String, defValue: Boolean = false): Boolean = extOptBoolean(key, defValue)
