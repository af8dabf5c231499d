/*
 * Runs LauncherActivity against the server and the stored user id. With no userId in MMKV the
 * splash finishes and starts LoginActivity; once userId is stored, a second launch starts
 * MainActivity. The second test flips the server's signOpen setting and waits for
 * MApplication.isEncryptEnabled to follow it in each direction.
 */
package cn.torvotra.wydriver.ui

import cn.torvotra.wydriver.AppTest
import cn.torvotra.wydriver.application.MApplication
import cn.torvotra.wydriver.ui.user.LoginActivity
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Test

class LauncherActivityTest : AppTest() {
    @Test
    fun splashOpensLoginWithoutUserAndHomeWithOne() {
        val first = launch<LauncherActivity>()
        // The splash finishes on its own, so up to six seconds are allowed.
        waitUntil(6000) { first.get().isFinishing }
        assertEquals(LoginActivity::class.java.name, nextStarted(first.get())!!.component!!.className)
        MMKV.defaultMMKV().encode("userId", "1")
        val second = launch<LauncherActivity>()
        waitUntil(6000) { second.get().isFinishing }
        assertEquals(MainActivity::class.java.name, nextStarted(second.get())!!.component!!.className)
    }

    @Test
    fun signOpenFromQuerySetTurnsSigningOn() {
        // Changed on the server before launch, so the launcher's query returns the new value.
        server.settings.addProperty("signOpen", true)
        launch<LauncherActivity>()
        waitUntil { MApplication.isEncryptEnabled() }
        server.settings.addProperty("signOpen", false)
        launch<LauncherActivity>()
        waitUntil { !MApplication.isEncryptEnabled() }
    }
}
