/*
 * Shows two date fields in an AlertDialog, and tapping either one opens a DatePickerDialog. The
 * confirm button sends both field texts, joined by a comma, to the listener with code 1. Cancel
 * sends nothing.
 */
package cn.torvotra.wydriver.ui.user.dialogs

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.widget.LinearLayout
import android.widget.TextView
import org.jetbrains.anko.dip
import java.util.Calendar

/** Picks a date range; reports "begin,end" (yyyy-MM-dd), "不限" standing for an open bound. */
class FilterDialog : DialogFragment() {
    /**
     * This dialog always passes 1 as the Int, and the listener is kept only on this instance.
     */
    private var listener: ((Int?, String?) -> Unit)? = null

    fun setOnSelectedListener(l: (Int?, String?) -> Unit) {
        listener = l
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()
        // Both fields start as 不限, so confirming without touching them gives "不限,不限".
        val fields = List(2) { TextView(ctx).apply { text = "不限"; textSize = 16f; setPadding(0, ctx.dip(8), 0, ctx.dip(8)) } }
        fields.forEach { tv -> tv.setOnClickListener { pickDate(tv) } }
        val layout = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ctx.dip(24), ctx.dip(8), ctx.dip(24), 0)
            addView(TextView(ctx).apply { text = "开始日期" })
            addView(fields[0])
            addView(TextView(ctx).apply { text = "结束日期" })
            addView(fields[1])
        }
        return AlertDialog.Builder(ctx).setTitle("筛选").setView(layout)
            .setPositiveButton("确定") { _, _ -> listener?.invoke(1, "${fields[0].text},${fields[1].text}") }
            .setNegativeButton("取消", null).create()
    }

    private fun pickDate(tv: TextView) {
        val c = Calendar.getInstance()
        // DatePicker months are 0-based, hence m + 1. For example, month 0 prints as 01 and day 5
        // prints as 05.
        DatePickerDialog(requireContext(), { _, y, m, d -> tv.text = String.format("%d-%02d-%02d", y, m + 1, d) },
            c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).apply {
            // The neutral button resets this one field to 不限, leaving that bound open.
            setButton(DialogInterface.BUTTON_NEUTRAL, "不限") { _, _ -> tv.text = "不限" }
        }.show()
    }
}
