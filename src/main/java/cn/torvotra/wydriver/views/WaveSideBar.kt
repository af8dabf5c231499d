/*
 * Draws 27 index labels in equal rows and maps the touch height to a label, which stays
 * highlighted while the finger is down.
 */
package cn.torvotra.wydriver.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/** A vertical A–Z (and #) index; touching a letter reports it. */
class WaveSideBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    interface OnSelectIndexItemListener {
        fun onSelectIndexItem(letter: String?)
    }

    private val letters = ('A'..'Z').map { it.toString() } + "#"
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private var listener: OnSelectIndexItemListener? = null
    private var current = -1

    fun setOnSelectIndexItemListener(l: OnSelectIndexItemListener) {
        listener = l
    }

    override fun onDraw(canvas: Canvas) {
        val h = height.toFloat() / letters.size
        // The text size is 80% of the row height or of the width, whichever is smaller, so the
        // labels fit both ways.
        paint.textSize = Math.min(h * 0.8f, width * 0.8f)
        letters.forEachIndexed { i, s ->
            paint.color = if (i == current) Color.parseColor("#FF6600") else Color.GRAY
            canvas.drawText(s, width / 2f, h * i + h / 2 - (paint.ascent() + paint.descent()) / 2, paint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Lifting or cancelling clears the highlight without a callback.
        if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
            current = -1
        } else {
            // For example, with height 540, y 100 gives 100/540*27 = 5, which is "F", and touches
            // outside the view clamp to "A" or "#".
            val i = (event.y / height * letters.size).toInt().coerceIn(0, letters.size - 1)
            // The listener fires only when the index changes, so moving within one row reports it
            // once.
            if (i != current) {
                current = i
                listener?.onSelectIndexItem(letters[i])
            }
        }
        invalidate()
        return true
    }
}
