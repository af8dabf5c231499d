/*
 * Builds the form in code and replaces the positive button's click handler after the dialog is
 * shown, so an empty phone number keeps the dialog open.
 */
package cn.torvotra.wydriver.ui.user.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import cn.torvotra.wydriver.R
import com.tencent.mmkv.MMKV
import org.jetbrains.anko.dip

/** Takes a new area code and phone number, stores them (MMKV userPhoneCode/userPhone) and reports type 1. */
class PhoneChangeDialog : DialogFragment() {
    private var listener: ((Int, String?) -> Unit)? = null

    fun setOnPhoneStyleChosen(l: (Int, String?) -> Unit) {
        listener = l
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()
        val mmkv = MMKV.defaultMMKV()
        // The area code field starts from the stored userPhoneCode, or 86 if nothing is stored.
        val code = EditText(ctx).apply { id = R.id.et_content; hint = "区号"; inputType = InputType.TYPE_CLASS_PHONE; setText(mmkv.decodeString("userPhoneCode") ?: "86") }
        val phone = EditText(ctx).apply { id = R.id.et_phone; hint = "请输入新手机号"; inputType = InputType.TYPE_CLASS_PHONE }
        val layout = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ctx.dip(24), ctx.dip(8), ctx.dip(24), 0)
            addView(code)
            addView(phone)
        }
        // The positive button gets a null listener here because its real handler is attached in
        // the show listener.
        val dialog = AlertDialog.Builder(ctx).setTitle("更换手机号").setView(layout)
            .setPositiveButton("确定", null).setNegativeButton("取消", null).create()
        // getButton returns the button only once the dialog is showing. Setting the click listener
        // directly also replaces AlertDialog's automatic dismiss, which is why dismiss is called
        // by hand.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val newPhone = phone.text.toString().trim()
                // An empty phone shows a toast and returns without dismissing. The area code is
                // not checked, so it may be stored empty.
                if (newPhone.isEmpty()) {
                    Toast.makeText(ctx, "请输入手机号", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                mmkv.encode("userPhone", newPhone)
                mmkv.encode("userPhoneCode", code.text.toString().trim())
                listener?.invoke(1, newPhone)
                dismiss()
            }
        }
        return dialog
    }
}
