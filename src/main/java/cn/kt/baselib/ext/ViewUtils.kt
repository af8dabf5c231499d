/*
 * Groups scheduling, disposal, visibility and hashing helpers into objects that Java can call,
 * each ViewUtils member forwarding to the extensions in cn.kt.baselib.utils. DateUtils parses and
 * formats by pattern in the China locale. SpannableHelper adds a chaining colour call to
 * SpanBuilder.
 */
package cn.kt.baselib.ext

import android.content.Context
import android.support.annotation.ColorRes
import android.util.Log
import android.view.View
import cn.kt.baselib.activity.BaseActivity
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.autoDispose
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.invisible
import cn.kt.baselib.utils.mainScheduler
import cn.kt.baselib.utils.SpanBuilder
import cn.kt.baselib.utils.sign
import cn.kt.baselib.utils.visible
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object ViewUtils {
    /** Lowercase hex MD5 of the UTF-8 text. */
    fun encrypt(s: String): String = sign(s)

    /**
     * Requests run on io and results arrive on the main thread, the same as
     * applyFlowableSchedulers.
     */
    fun <T> bind(f: Flowable<T>): Flowable<T> = f.applySchedulers()

    fun <T> applySchedulers(o: Observable<T>): Observable<T> = o.applySchedulers()

    fun <T> applyFlowableSchedulers(f: Flowable<T>): Flowable<T> = f.applySchedulers()

    fun <T> observeOnMain(f: Flowable<T>): Flowable<T> = f.mainScheduler()

    /**
     * Disposed when the activity is destroyed.
     */
    fun bindDisposable(d: Disposable, a: BaseActivity) = d.autoDispose(a)

    fun log(ctx: Any, msg: Any?) {
        // Tagged with the caller's simple class name; a null msg logs the text "null".
        Log.d(ctx.javaClass.simpleName, msg.toString())
    }

    fun visible(v: View) = v.visible()

    fun invisible(v: View) = v.invisible()

    fun gone(v: View) = v.gone()
}

object DateUtils {
    /**
     * Any parse failure, including a null time or text not matching the pattern, yields 0 (the
     * epoch) instead of an error.
     */
    fun toMillis(time: String?, pattern: String): Long = try {
        // A new formatter is made on each call, since SimpleDateFormat keeps mutable state between
        // calls.
        SimpleDateFormat(pattern, Locale.CHINA).parse(time).time
    } catch (e: Exception) {
        0L
    }

    fun format(millis: Long, pattern: String): String = SimpleDateFormat(pattern, Locale.CHINA).format(Date(millis))

    /** Reads "yyyy-MM-dd HH:mm:ss". */
    fun parse(time: String): Long = toMillis(time, "yyyy-MM-dd HH:mm:ss")
}

class SpannableHelper(text: String) : SpanBuilder(text) {
    /**
     * Returns this builder, so colour calls chain.
     */
    fun setColor(ctx: Context, start: Int, end: Int, @ColorRes colorRes: Int) = apply { color(ctx, start, end, colorRes) }
}
