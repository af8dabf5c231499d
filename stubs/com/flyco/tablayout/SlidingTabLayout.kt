// Stand-in for FlycoTabLayout's com.flyco.tablayout.SlidingTabLayout (not served): a row of tab titles bound to a ViewPager.
package com.flyco.tablayout

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

class SlidingTabLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private var viewPager: ViewPager? = null
    private val paint = Paint()
    var indicatorHeight = 2f
        set(value) { field = value; invalidate() }
    private val indicatorColor = Color.parseColor("#ffffff")
    var textSelectColor = Color.parseColor("#ffffff")
        set(value) { field = value; updateTabs() }
    private val textUnselectColor = Color.parseColor("#aaaaaa")

    init {
        orientation = HORIZONTAL
        setWillNotDraw(false)
    }

    fun setViewPager(vp: ViewPager) {
        viewPager = vp
        removeAllViews()
        val adapter = vp.adapter ?: throw IllegalStateException("ViewPager or ViewPager adapter can not be NULL !")
        for (i in 0 until adapter.count) {
            addView(TextView(context).apply {
                text = adapter.getPageTitle(i)
                gravity = Gravity.CENTER
                setOnClickListener { vp.currentItem = i }
            }, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        }
        // Only onPageSelected is heard, so the indicator jumps once a page settles, whereas
        // FlycoTabLayout's indicator follows the swipe through onPageScrolled.
        vp.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) = updateTabs()
        })
        updateTabs()
    }

    private fun getCurrentTab() = viewPager?.currentItem ?: 0

    private fun updateTabs() {
        for (i in 0 until childCount) (getChildAt(i) as TextView).setTextColor(if (i == getCurrentTab()) textSelectColor else textUnselectColor)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val tab = getChildAt(getCurrentTab()) ?: return
        if (indicatorHeight <= 0f) return
        paint.color = indicatorColor
        val h = indicatorHeight * resources.displayMetrics.density
        canvas.drawRect(tab.left.toFloat(), height - h, tab.right.toFloat(), height.toFloat(), paint)
    }
}
