// Stand-in for com.google.android.flexbox.FlexboxLayoutManager (support-library flavour not served): lays items left to right, wrapping lines.
package com.google.android.flexbox

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

class FlexboxLayoutManager(context: Context?) : RecyclerView.LayoutManager() {
    override fun generateDefaultLayoutParams() =
        RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    override fun isAutoMeasureEnabled() = true

    /**
     * Lays out every item in one pass, with no recycling and no scrolling, unlike Flexbox, which
     * lays out only the visible lines and scrolls.
     */
    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        detachAndScrapAttachedViews(recycler)
        val right = width - paddingRight
        var x = paddingLeft
        var y = paddingTop
        var lineHeight = 0
        for (i in 0 until state.itemCount) {
            val v = recycler.getViewForPosition(i)
            addView(v)
            measureChildWithMargins(v, 0, 0)
            val lp = v.layoutParams as RecyclerView.LayoutParams
            val w = getDecoratedMeasuredWidth(v) + lp.leftMargin + lp.rightMargin
            val h = getDecoratedMeasuredHeight(v) + lp.topMargin + lp.bottomMargin
            if (x > paddingLeft && x + w > right) {
                x = paddingLeft
                y += lineHeight
                lineHeight = 0
            }
            layoutDecoratedWithMargins(v, x, y, x + w, y + h)
            x += w
            lineHeight = maxOf(lineHeight, h)
        }
    }
}
