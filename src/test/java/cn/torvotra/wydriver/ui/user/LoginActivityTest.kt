/*
 * Robolectric tests for LoginActivity against the fake server. login() fills in phone and password
 * and taps login. A success stores the user fields, random key and token in MMKV and starts
 * MainActivity. Empty fields and a wrong password are refused with toasts, and nothing is stored.
 * The entries test checks that each link starts its screen and that a country code returned from
 * SelectCountryCodeActivity is sent with the login.
 */
package cn.torvotra.wydriver.ui.user

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import cn.torvotra.wydriver.AppTest
import cn.torvotra.wydriver.R
import cn.torvotra.wydriver.models.RegisterBody
import cn.torvotra.wydriver.ui.MainActivity
import com.tencent.mmkv.MMKV
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LoginActivityTest : AppTest() {
    private fun login(a: Activity, phone: String, password: String) {
        a.findViewById<TextView>(R.id.et_phone).text = phone
        a.findViewById<TextView>(R.id.et_password).text = password
        a.findViewById<View>(R.id.tv_login).performClick()
    }

    @Test
    fun loginStoresTheUserAndOpensHome() {
        val a = launch<LoginActivity>().get()
        login(a, "13800000002", "123456")
        waitUntil { a.isFinishing }
        val m = MMKV.defaultMMKV()
        // Stored user fields come back as strings in this order, with an empty face URL for this
        // driver.
        assertEquals(listOf("2", "13800000002", "86", "1", "2", ""),
            listOf("userId", "userPhone", "userPhoneCode", "userModule", "userType", "userFaceUrl").map { m.decodeString(it) })
        // The stored random key must equal the one the fake server issued for user 2.
        assertEquals(server.randomKey("2"), m.decodeString("random_key"))
        assertFalse(m.decodeString("user_token").isNullOrEmpty())
        assertEquals(MainActivity::class.java.name, nextStarted(a)!!.component!!.className)
    }

    @Test
    fun emptyFieldsAndWrongPasswordAreRefused() {
        val a = launch<LoginActivity>().get()
        login(a, "", "123456")
        // Empty fields are refused synchronously, so no wait is needed; the wrong password waits
        // for the server's reply.
        assertEquals("请输入手机号", lastToast())
        login(a, "13800000001", "")
        assertEquals("请输入密码", lastToast())
        login(a, "13800000001", "654321")
        waitUntil { lastToast() == "密码错误" }
        assertNull(MMKV.defaultMMKV().decodeString("userId"))
        assertFalse(a.isFinishing)
    }

    @Test
    fun entriesStartTheirScreensAndThePickedAreaCodeIsSent() {
        val a = launch<LoginActivity>().get()
        fun open(id: Int): Intent { a.findViewById<View>(id).performClick(); return nextStarted(a)!! }
        assertTrue(open(R.id.tv_register).getSerializableExtra("data") is RegisterBody)
        assertEquals(DebugSettingActivity::class.java.name, open(R.id.tv_setting).component!!.className)
        val pick = open(R.id.tv_area_code)
        assertEquals(SelectCountryCodeActivity::class.java.name, pick.component!!.className)
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, Intent().putExtra("code", "852"))
        // The picked code 852 comes back as the activity result and is shown with a plus sign in
        // front.
        assertEquals("+852", a.findViewById<TextView>(R.id.tv_area_code).text.toString())
        login(a, "13800000001", "123456")
        // Logging in with the same number now fails with an account-not-found toast, which shows
        // the picked area code is sent rather than 86.
        waitUntil { lastToast() == "账号不存在，请先注册" }
        // Face login starts FaceAuthActivity and finishes the login screen.
        assertEquals(FaceAuthActivity::class.java.name, open(R.id.tv_face_login).component!!.className)
        assertTrue(a.isFinishing)
    }
}
