/*
 * Builds a confirm dialog from its fragment arguments and reports the pressed button through a
 * single callback.
 */
package cn.torvotra.wydriver.ui.user.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment

/**
 * Arguments: "msg", optional "left" (cancel label) and "showLeft" (false = one OK button, not
 * cancelable). The callback gets 1 on confirm, 0 on cancel.
 */
class ClearConfirmDialog : DialogFragment() {
    /**
     * Not saved with the arguments, so a callback is present only if setCallback was called on
     * this instance.
     */
    private var callback: ((Int, String?) -> Unit)? = null

    fun setCallback(listener: (Int, String?) -> Unit) {
        callback = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Missing arguments fall back to an empty Bundle, which gives two buttons and no message.
        val args = arguments ?: Bundle()
        val showLeft = args.getBoolean("showLeft", true)
        isCancelable = showLeft
        return AlertDialog.Builder(requireContext()).setMessage(args.getString("msg"))
            .setPositiveButton("确定") { _, _ -> callback?.invoke(1, null) }
            .apply { if (showLeft) setNegativeButton(args.getString("left") ?: "取消") { _, _ -> callback?.invoke(0, null) } }
            .create()
    }
}
