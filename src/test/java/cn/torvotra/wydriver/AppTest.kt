/*
 * Starts a fresh StubServer for each test and grants every permission the manifest requests. It
 * also stores a Config JSON under the MMKV "config" key with the server's base URL and socket port
 * before any screen is launched. Subclasses drive screens with launch, log in with loginAs and
 * poll with waitUntil. failNext swaps a route handler on the running server so a test can exercise
 * an error followed by a retry.
 */
package cn.torvotra.wydriver

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.torvotra.wydriver.models.Config
import com.google.gson.Gson
import com.tencent.mmkv.MMKV
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import server.ApiError
import server.StubServer

/** Base of the app's tests: the stand-in server on loopback, the app's server setting pointing at it, and waiting
 *  helpers that run the main looper along with real time (network answers arrive on RxJava's io threads). */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: StubServer
    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        server = StubServer()
        server.start()
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS)
        shadowOf(app).grantPermissions(*(info.requestedPermissions ?: arrayOf()))
        val config = Config("127.0.0.1")
        config.baseUrl = server.baseUrl
        config.port = server.socketPort
        MMKV.defaultMMKV().encode("config", Gson().toJson(config))
    }

    @After
    fun stopServer() = server.stop()

    /** Logs in through the server as the log-in screen does and stores what it stores. */
    fun loginAs(phone: String) {
        val c = launch<cn.torvotra.wydriver.ui.user.LoginActivity>()
        c.get().findViewById<TextView>(R.id.et_phone).text = phone
        c.get().findViewById<TextView>(R.id.et_password).text = "123456"
        c.get().findViewById<View>(R.id.tv_login).performClick()
        // The password is fixed, and the login counts as done once userId is stored within
        // waitUntil's 5 second default.
        waitUntil { !MMKV.defaultMMKV().decodeString("userId").isNullOrEmpty() }
    }

    /**
     * setup drives the activity through create, start and resume, and the default intent simply
     * targets T.
     */
    inline fun <reified T : Activity> launch(intent: Intent = Intent(RuntimeEnvironment.getApplication(), T::class.java)): ActivityController<T> =
        Robolectric.buildActivity(T::class.java, intent).setup()

    fun settle(ms: Long = 300) {
        val end = System.currentTimeMillis() + ms
        // The do-while runs at least one round, so settle(0) still pumps once, and 300 ms gives
        // about 15 rounds of 20 ms sleep plus 20 ms of looper time.
        do {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
        } while (System.currentTimeMillis() < end)
    }

    fun waitUntil(timeoutMs: Long = 5000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        // The condition is checked before each round, so one that already holds returns without
        // settling, and fail throws to end the wait.
        while (!cond()) {
            if (System.currentTimeMillis() > end) fail("condition not met in $timeoutMs ms")
            settle(20)
        }
    }

    fun lastToast(): String? = ShadowToast.getTextOfLatestToast()

    fun texts(v: View): List<String> = when {
        // The walk is depth-first: groups recurse into their children, and only TextViews that are
        // currently shown, ancestors included, contribute.
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        v is TextView && v.isShown -> listOf(v.text.toString())
        else -> listOf()
    }

    /**
     * Reading the next started intent removes it from the queue, so each call sees the following
     * one.
     */
    fun nextStarted(a: Activity): Intent? = shadowOf(a).nextStartedActivity

    /** Fails the next request to [path] with a server error, then answers as before; returns each request's page. */
    fun failNext(path: String): List<String?> {
        val pages = ArrayList<String?>()
        val h = server.routes[path]!!
        // The returned list fills as requests arrive, recording each request's current value. Only
        // the first call throws ApiError, and later calls go to the original handler. The route
        // must already exist, or !! throws.
        server.routes[path] = { p -> pages += p["current"]; if (pages.size == 1) throw ApiError(1, "服务器繁忙") else h(p) }
        return pages
    }
}
