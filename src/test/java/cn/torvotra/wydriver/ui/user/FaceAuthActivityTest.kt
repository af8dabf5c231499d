/*
 * Robolectric tests for FaceAuthActivity. When face activation is refused, the screen shows a
 * retry view and starts nothing. A denied camera permission closes the screen with a toast. The
 * right title button switches to password login.
 */
package cn.torvotra.wydriver.ui.user

import android.Manifest
import android.support.v4.app.Fragment
import android.widget.TextView
import cn.torvotra.wydriver.AppTest
import cn.torvotra.wydriver.R
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class FaceAuthActivityTest : AppTest() {
    @Test
    fun refusedLicenceShowsTheRetryViewAndStopsThere() {
        val a = launch<FaceAuthActivity>().get()
        val retry = a.findViewById<TextView>(R.id.tv_error_msg)
        waitUntil { retry.isShown }
        assertEquals("人脸识别激活失败，点击重试", retry.text.toString())
        assertTrue(lastToast()!!.startsWith("激活失败"))
        // Tapping retry hides the view while activation runs again. It fails again, the view
        // returns, no screen is started and the activity stays open.
        retry.performClick()
        assertFalse(retry.isShown)
        waitUntil { retry.isShown }
        settle(500)
        assertNull(shadowOf(a).peekNextStartedActivity())
        assertFalse(a.isFinishing)
    }

    @Test
    fun deniedCameraClosesTheScreen() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        val a = launch<FaceAuthActivity>().get()
        settle()
        (a.supportFragmentManager.findFragmentByTag("RxPermissions") as Fragment).onRequestPermissionsResult(1, arrayOf(), intArrayOf())
        assertEquals("请先开启运行必须的权限", lastToast())
        assertTrue(a.isFinishing)
    }

    @Test
    fun passwordLoginOpensTheLoginScreenAsType1() {
        val a = launch<FaceAuthActivity>().get()
        a.tv_right.performClick()
        // The started LoginActivity carries the password-login title, and the face screen
        // finishes.
        val i = nextStarted(a)!!
        assertTrue(a.isFinishing)
        assertEquals("密码登录", launch<LoginActivity>(i).get().title.toString())
    }
}
