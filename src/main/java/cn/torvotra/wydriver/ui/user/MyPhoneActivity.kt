/*
 * Shows the signed-in user's phone number as styled text, built from the country code and number
 * kept in MMKV, and offers a dialog for changing it. The number is read and shown once on create.
 * It is read again only when the dialog reports phone type 1, so other choices leave the old text
 * in place.
 */
package cn.torvotra.wydriver.ui.user

import android.os.Bundle
import android.widget.TextView
import cn.torvotra.wydriver.R
import cn.torvotra.wydriver.ui.user.dialogs.PhoneChangeDialog
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.PhoneMask
import cn.kt.baselib.utils.hidePhone
import com.tencent.mmkv.MMKV

class MyPhoneActivity : TitleActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_phone)
        setTitle("手机号")
        findViewById<TextView>(R.id.tv_change_phone).setOnClickListener {
            PhoneChangeDialog().apply {
                setOnPhoneStyleChosen { phoneType, _ ->
                    if (phoneType == 1) {
                        getPhoneInfo()
                    }
                }
            }.show(supportFragmentManager, "cbp")
        }
        getPhoneInfo()
    }

    private fun getPhoneInfo() {
        // A missing userPhoneCode decodes to an empty string, so the text then begins with "+ "
        // and the masked number.
        val ph = "+" + MMKV.defaultMMKV().decodeString("userPhoneCode", "") + " " + MMKV.defaultMMKV().decodeString("userPhone").hidePhone()
        setPhoneStyle(getString(R.string.str_current_phone, ph))
    }

    // Styles the text from index 8 to the end, where the number starts
    private fun setPhoneStyle(str: String) {
        val tv = findViewById<TextView>(R.id.tv_phone)
        val mask = PhoneMask(str)
        tv.text = mask.encode(8, str.length, 16).hide(8, str.length).toText()
    }
}
