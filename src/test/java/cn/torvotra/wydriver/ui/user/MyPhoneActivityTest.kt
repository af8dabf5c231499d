/*
 * Tests that MyPhoneActivity shows the bound number with its middle digits masked. The change
 * dialog refuses an empty number and stays open. Given a code and a number, it closes and the
 * screen shows the new value.
 */
package cn.torvotra.wydriver.ui.user

import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.TextView
import cn.torvotra.wydriver.AppTest
import cn.torvotra.wydriver.R
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class MyPhoneActivityTest : AppTest() {
    @Test
    fun showsTheMaskedNumberAndAChangeReReadsIt() {
        loginAs("13800000001")
        val a = launch<MyPhoneActivity>().get()
        val phone = a.findViewById<TextView>(R.id.tv_phone)
        assertEquals("当前绑定手机号：+86 138****0001", phone.text.toString())
        a.findViewById<View>(R.id.tv_change_phone).performClick()
        settle()
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Confirming with no number raises a toast and leaves the dialog showing.
        assertEquals("请输入手机号", lastToast())
        assertTrue(d.isShowing)
        d.findViewById<EditText>(R.id.et_content).setText("852")
        d.findViewById<EditText>(R.id.et_phone).setText("13912345678")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        // Only the first three and last four digits stay visible, with the new area code in front.
        assertEquals("当前绑定手机号：+852 139****5678", phone.text.toString())
        assertFalse(d.isShowing)
    }
}
