/*
 * Robolectric tests for DebugSettingActivity, which edits the API base URL, the socket host and
 * the socket port kept in MMKV under the config key. save() types the three fields in order, taps
 * save and returns the toast. loginToast() tries a real login to see whether the saved address is
 * actually used. The tests check that any empty field is refused without changing the stored
 * config. They also check that a saved setting takes effect, and that reset removes it and falls
 * back to the default base URL.
 */
package cn.torvotra.wydriver.ui.user

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import cn.torvotra.wydriver.AppTest
import cn.torvotra.wydriver.R
import cn.torvotra.wydriver.endpoint.ApiConfig
import com.tencent.mmkv.MMKV
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class DebugSettingActivityTest : AppTest() {
    private val ids = listOf(R.id.et_content, R.id.et_content1, R.id.et_content2)

    /**
     * Values are matched to fields by position, so v must hold at least three strings or the index
     * throws.
     */
    private fun save(a: Activity, vararg v: String): String? {
        ids.forEachIndexed { i, id -> a.findViewById<EditText>(id).setText(v[i]) }
        a.findViewById<View>(R.id.tv_save).performClick()
        return lastToast()
    }

    private fun loginToast(): String? {
        // Clears earlier toasts, so a null result means the login raised no toast.
        ShadowToast.reset()
        val a = launch<LoginActivity>().get()
        a.findViewById<TextView>(R.id.et_phone).text = "13800000001"
        a.findViewById<TextView>(R.id.et_password).text = "123456"
        a.findViewById<View>(R.id.tv_login).performClick()
        waitUntil { a.isFinishing || lastToast() != null }
        return lastToast()
    }

    @Test
    fun eachEmptyFieldIsRefused() {
        val a = launch<DebugSettingActivity>().get()
        val saved = MMKV.defaultMMKV().decodeString("config")
        assertEquals("接口地址不能为空", save(a, "", "127.0.0.1", "9000"))
        assertEquals("socket地址不能为空", save(a, "http://127.0.0.1:1/", "", "9000"))
        assertEquals("socket端口不能为空", save(a, "http://127.0.0.1:1/", "127.0.0.1", ""))
        // The stored config still equals the value read before the attempts, so no refused save
        // wrote to it.
        assertEquals(saved, MMKV.defaultMMKV().decodeString("config"))
    }

    @Test
    fun savedSettingIsUsedAndResetRemovesIt() {
        val a = launch<DebugSettingActivity>().get()
        // The fields start out filled with the fake server's current base URL and socket port.
        assertEquals(listOf(server.baseUrl, "127.0.0.1", "${server.socketPort}"), ids.map { a.findViewById<EditText>(it).text.toString() })
        assertEquals("保存成功，重启生效", save(a, "http://127.0.0.1:1/", "127.0.0.1", "9000"))
        // With the base URL pointed at port 1, login fails with a network-error toast. Saving the
        // real server address back lets login succeed with no toast, so the saved value is read by
        // the next request.
        assertEquals("网络错误", loginToast())
        save(a, server.baseUrl, "127.0.0.1", "${server.socketPort}")
        assertNull(loginToast())
        a.findViewById<View>(R.id.tv_reset_default).performClick()
        assertEquals("重置成功，重启生效", lastToast())
        assertNull(MMKV.defaultMMKV().decodeString("config"))
        // After a reset the default base URL applies, and a freshly launched screen shows an empty
        // API field.
        assertEquals("http://localhost:8080/", ApiConfig.getBaseUrl())
        assertEquals("", launch<DebugSettingActivity>().get().findViewById<EditText>(R.id.et_content).text.toString())
    }
}
