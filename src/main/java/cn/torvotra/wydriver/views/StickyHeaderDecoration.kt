/*
 * Lets subclasses define groups through isSameGroup and getGroupName. The decoration reserves
 * space above items during layout and paints titles into it after the children are drawn, so the
 * titles cover the list. Its setters return the decoration itself, which allows chaining.
 */
package cn.torvotra.wydriver.views

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View

/** Draws a group title above the first item of each group and keeps the current group's title pinned at the top. */
abstract class StickyHeaderDecoration : RecyclerView.ItemDecoration() {
    private var groupHeight = 60
    private var divideHeight = 1
    private var textPaddingLeft = 30
    private val bgPaint = Paint()
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 40f }

    abstract fun isSameGroup(priorPosition: Int, position: Int): Boolean
    abstract fun getGroupName(position: Int): String

    fun setGroupHeight(h: Int) = apply { groupHeight = h }
    fun setTextSize(size: Int) = apply { textPaint.textSize = size.toFloat() }
    fun setDivideHeight(h: Int) = apply { divideHeight = h }
    fun setGroupBackground(color: Int) = apply { bgPaint.color = color }
    fun setTextColor(color: Int) = apply { textPaint.color = color }
    fun setTextPaddingLeft(p: Int) = apply { textPaddingLeft = p }

    private fun isFirst(pos: Int) = pos == 0 || !isSameGroup(pos - 1, pos)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val pos = parent.getChildAdapterPosition(view)
        if (pos == RecyclerView.NO_POSITION) return
        // A group start gets groupHeight pixels above it, 60 by default, and any other item gets a
        // divideHeight gap, 1 by default.
        outRect.top = if (isFirst(pos)) groupHeight else divideHeight
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val left = parent.paddingLeft.toFloat()
        val right = (parent.width - parent.paddingRight).toFloat()
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val pos = parent.getChildAdapterPosition(child)
            // The first visible child always gets a title, even in mid-group, and that title is
            // the pinned one; later children get a title only at a group start.
            if (pos == RecyclerView.NO_POSITION || (i > 0 && !isFirst(pos))) continue
            // the pinned title (first child) is pushed up by the next group's first item
            val bottom = if (i > 0) child.top.toFloat() else Math.max(groupHeight, child.top).toFloat().let {
                // For example, with groupHeight 60, a first child at top -20 and bottom 40, and
                // the next item in a new group, max gives 60 and min gives 40, so the title spans
                // -20..40.
                if (pos + 1 < state.itemCount && !isSameGroup(pos, pos + 1)) Math.min(it, child.bottom.toFloat()) else it
            }
            c.drawRect(left, bottom - groupHeight, right, bottom, bgPaint)
            val fm = textPaint.fontMetrics
            // The baseline centres the text vertically in the title band, textPaddingLeft in from
            // the left padding.
            c.drawText(getGroupName(pos), left + textPaddingLeft, bottom - groupHeight / 2f - (fm.ascent + fm.descent) / 2, textPaint)
        }
    }
}
