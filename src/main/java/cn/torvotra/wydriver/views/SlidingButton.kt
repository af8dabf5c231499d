/*
 * Provides a TextView that follows a horizontal drag with a bar drawn under its text and resets
 * the bar whenever the gesture ends.
 */
package cn.torvotra.wydriver.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.TextView

/** The trip screen's swipe bar (slidingButton): dragging past half its width fires the listener. */
class SlidingButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : TextView(context, attrs) {
    private var listener: (() -> Unit)? = null
    private var downX = 0f
    private var offset = 0f
    private val paint = Paint().apply { color = 0x55FFFFFF }

    fun setOnSwipeListener(l: () -> Unit) {
        listener = l
    }

    fun setLabel(label: String) {
        text = label
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> downX = event.x
            // offset is kept within 0..width, so dragging left of the start point shows no
            // progress.
            MotionEvent.ACTION_MOVE -> offset = (event.x - downX).coerceIn(0f, width.toFloat())
            else -> {
                // For example, with width 600 a drag of 350 passes 300 and fires, while CANCEL and
                // other actions only reset offset.
                if (event.action == MotionEvent.ACTION_UP && offset > width / 2) listener?.invoke()
                offset = 0f
            }
        }
        invalidate()
        return true
    }

    override fun onDraw(canvas: Canvas) {
        // At rest the bar is a square as wide as the view is high, and it is drawn before super so
        // the label stays on top.
        canvas.drawRect(0f, 0f, offset + height, height.toFloat(), paint)
        super.onDraw(canvas)
    }
}
