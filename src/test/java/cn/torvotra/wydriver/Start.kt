/*
 * Plays scripted taps against the app under Robolectric while keeping its own back stack of
 * ActivityControllers. settle drives the main looper in short ticks and calls follow on each tick.
 * follow turns recorded activity starts into pushed controllers and pops finishing ones, passing
 * results back to the parent. find, ancestor, roots and all resolve a step's target by resource id
 * or visible text. print then dumps visible text, inputs, named images, dialogs and new toasts.
 */
package cn.torvotra.wydriver

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import cn.torvotra.wydriver.models.Config
import cn.torvotra.wydriver.ui.LauncherActivity
import com.google.gson.Gson
import com.tencent.mmkv.MMKV
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import server.StubServer

/**
 * The host: starts the stand-in server, points the app's server setting at it the way DebugSettingActivity saves it,
 * launches the launcher activity and prints each screen reached. `-Dsteps="click 登录; type et_phone 13800000001"`
 * plays a user's taps (click/long/type/slide/back/wait/gps/restart, separated by ';'); `-Dseed=file` names another seed.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    /**
     * One pushed screen: its controller, the intent that started it (null for the launcher), and
     * whether its result goes back to the entry below it when it finishes.
     */
    private class Entry(val controller: ActivityController<out Activity>, val intent: Intent?, val forResult: Boolean)

    /**
     * Ordered bottom to top; the last entry is the screen that steps act on and that settle draws.
     */
    private val stack = ArrayList<Entry>()
    private var toasts = 0
    /**
     * stack.last() throws on an empty stack, so restart relaunches before anything reads top
     * again.
     */
    private val top get() = stack.last().controller.get()

    @Test
    fun start() {
        val server = StubServer(System.getProperty("seed") ?: "seed.json")
        server.start()
        try {
            val app = RuntimeEnvironment.getApplication()
            val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS)
            // Grants every permission the manifest requests, so no runtime prompt stops a screen;
            // a package that requests none yields null, which is replaced by an empty array.
            shadowOf(app).grantPermissions(*(info.requestedPermissions ?: arrayOf()))
            val config = Config("127.0.0.1")
            config.baseUrl = server.baseUrl
            config.port = server.socketPort
            // Stored before launch(), so the setting is already in MMKV when the launcher activity
            // is created.
            MMKV.defaultMMKV().encode("config", Gson().toJson(config))
            launch()
            settle(4000)
            print("start")
            // Empty entries are dropped, so "click a;;back;" plays two steps, each followed by its
            // own dump.
            System.getProperty("steps").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }.forEach {
                step(it)
                print(it)
            }
        } finally {
            // Runs even when a step throws, for example on an unknown command or a view that
            // cannot be found.
            server.stop()
        }
    }

    private fun launch() {
        push(Robolectric.buildActivity(LauncherActivity::class.java, Intent(RuntimeEnvironment.getApplication(), LauncherActivity::class.java)), null, false)
    }

    private fun push(c: ActivityController<out Activity>, intent: Intent?, forResult: Boolean) {
        // The current top is paused and stopped before the new controller goes through setup, so
        // only one screen is resumed at a time.
        stack.lastOrNull()?.controller?.pause()?.stop()
        stack.add(Entry(c, intent, forResult))
        c.setup()
    }

    private fun step(cmd: String) {
        // With limit 3, typed text keeps its spaces: "type et_remark a b" gives the words [type,
        // et_remark, "a b"].
        val words = cmd.split(' ', limit = 3)
        // arg is everything after the first space, and empty for back; click, long and slide
        // search with all of it, so a label containing spaces still matches.
        val arg = cmd.substringAfter(' ', "").trim()
        // click and long climb from the found view to the nearest clickable or long-clickable
        // ancestor, so tapping a label inside a clickable row taps the row; wait takes seconds, so
        // "wait 2.5" settles for 2500 ms.
        when (words[0]) {
            "click" -> ancestor(find(arg)) { it.isClickable }.performClick()
            "long" -> ancestor(find(arg)) { it.isLongClickable }.performLongClick()
            "type" -> (find(words[1]) as EditText).setText(words.getOrElse(2) { "" })
            "slide" -> slide(find(arg))
            "back" -> top.onBackPressed()
            "wait" -> settle((arg.toDouble() * 1000).toLong())
            "gps" -> gps(words[1].toDouble(), words[2].toDouble())
            "restart" -> {
                // Destroyed from the top down, as a back stack unwinds, before the launcher is
                // pushed onto the emptied stack.
                stack.reversed().forEach { it.controller.pause().stop().destroy() }
                stack.clear()
                launch()
                settle(3500)
            }
            else -> throw IllegalArgumentException("unknown step: $cmd")
        }
        settle(1200)
    }

    private fun gps(lat: Double, lng: Double) {
        val lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)
        // Both providers are enabled and fed the same fix, so a listener on either one receives
        // it.
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            val l = Location(provider)
            l.latitude = lat
            l.longitude = lng
            l.accuracy = 5f
            l.time = System.currentTimeMillis()
            l.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            shadowOf(lm).setProviderEnabled(provider, true)
            shadowOf(lm).simulateLocation(l)
        }
    }

    /**
     * Horizontal drag through the vertical centre: down at x=1, then ten moves 20 ms apart ending
     * at the right edge, then up at 240 ms; for a view 600 px wide the moves land at x = 60, 120 …
     * 600.
     */
    private fun slide(v: View) {
        val t = SystemClock.uptimeMillis()
        val y = v.height / 2f
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1f, y, 0))
        for (i in 1..10) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, v.width * i / 10f, y, 0))
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 240, MotionEvent.ACTION_UP, v.width.toFloat(), y, 0))
    }

    /** Runs the main looper along with real time, so network answers and timers arrive, and follows activity starts. */
    private fun settle(ms: Long) {
        // Bounded by wall-clock time: each tick sleeps 40 ms and advances the looper 40 ms, so
        // settle(1200) runs about 30 ticks, and fewer when drawing is slow.
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            Thread.sleep(40)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(40))
            follow()
            // The screen is drawn each tick, as a display would, so drawn animations (a drawer) run.
            top.window.decorView.let { if (it.width > 0) it.draw(Canvas(Bitmap.createBitmap(it.width, it.height, Bitmap.Config.ARGB_8888))) }
        }
    }

    /**
     * Handles at most one event per call. The first pending start on any entry, searched bottom to
     * top, is pushed and the call returns. Only when no start is pending is the highest finishing
     * entry popped.
     */
    private fun follow() {
        for (e in stack.toList()) {
            val sa = shadowOf(e.controller.get())
            val r = sa.nextStartedActivityForResult
            // A start is recorded in both lists here: take it once.
            if (r != null && sa.peekNextStartedActivity() == r.intent) sa.nextStartedActivity
            val intent = r?.intent ?: sa.nextStartedActivity ?: continue
            val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            // Only a non-negative requestCode marks the new screen as owing a result; on Android a
            // negative code makes startActivityForResult act as a plain start.
            push(Robolectric.buildActivity(cls, intent), intent, r != null && r.requestCode >= 0)
            return
        }
        val done = stack.lastOrNull { it.controller.get().isFinishing } ?: return
        val i = stack.indexOf(done)
        val a = done.controller.get()
        done.controller.pause().stop().destroy()
        stack.removeAt(i)
        val parent = stack.getOrNull(i - 1)
        if (parent != null && done.forResult) {
            shadowOf(parent.controller.get()).receiveResult(done.intent, shadowOf(a).resultCode, shadowOf(a).resultIntent)
        }
        // The parent resumes only if the finished entry was the top. With three entries, removing
        // index 2 leaves size 2 == i, so entry 1 resumes; removing index 1 leaves size 2 != 1, so
        // nothing resumes.
        if (parent != null && i == stack.size) parent.controller.restart().resume()
    }

    private fun roots(): List<View> {
        // Shown dialogs come newest first, ahead of the top window, so find and print meet a
        // dialog's views before the views behind it.
        val dialogs = ShadowDialog.getShownDialogs().filter { it.isShowing }.map { (it as Dialog).window!!.decorView }
        return dialogs.reversed() + top.window.decorView
    }

    private fun find(key: String): View {
        val app = RuntimeEnvironment.getApplication()
        // getIdentifier returns 0 when key is not an id name, which leaves only the text search.
        val id = app.resources.getIdentifier(key, "id", app.packageName)
        for (root in roots()) {
            // Search order within each root: the view with that id, then a clickable shown
            // TextView whose text equals key, then any shown TextView with equal text, then the
            // first whose text contains key. The first root with a hit wins.
            val hit = if (id != 0) root.findViewById<View>(id) else null
            val shown = all(root).filter { it is TextView && it.isShown }.map { it as TextView }
            val same = shown.filter { it.text.toString() == key }
            (hit ?: same.firstOrNull { it.isClickable } ?: same.firstOrNull()
                ?: shown.firstOrNull { it.text.contains(key) })?.let { return it }
        }
        throw IllegalArgumentException("no view '$key' on ${top.javaClass.simpleName}")
    }

    private fun ancestor(v: View, ok: (View) -> Boolean): View {
        var cur: View? = v
        // If no ancestor satisfies ok, the original view is returned.
        while (cur != null && !ok(cur)) cur = cur.parent as? View
        return cur ?: v
    }

    private fun all(v: View): List<View> =
        if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else listOf(v)

    private fun print(step: String) {
        val sb = StringBuilder("\n== after [$step]: ${top.javaClass.simpleName} ==\n")
        // The count is cumulative, so comparing it with toasts reports only the latest toast, even
        // when several have appeared since the last dump.
        val shown = ShadowToast.shownToastCount()
        if (shown > toasts) sb.append("toast: ${ShadowToast.getTextOfLatestToast()}\n")
        toasts = shown
        for (root in roots()) {
            if (root != top.window.decorView) sb.append("-- dialog --\n")
            for (v in all(root)) {
                if (!v.isShown) continue
                // A view with no positive id, or with an id that has no entry name, prints with an
                // empty name.
                val name = if (v.id > 0) try { v.resources.getResourceEntryName(v.id) } catch (e: Exception) { "" } else ""
                // EditText is checked first because it is also a TextView. An input prints even
                // when empty, a TextView only when its text is non-blank, and an image only when
                // it has a name.
                when {
                    v is EditText -> sb.append("[$name] input: \"${v.text}\" (${v.hint ?: ""})\n")
                    v is TextView && v.text.isNotBlank() -> sb.append("[$name] ${v.text.toString().replace('\n', ' ')}\n")
                    v is ImageView && name.isNotEmpty() -> sb.append("[$name] image\n")
                }
            }
        }
        println(sb)
    }
}
