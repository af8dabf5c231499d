/*
 * Provides a view layer for face boxes whose clear only requests a redraw.
 */
package cn.torvotra.wydriver.views

import android.content.Context
import android.util.AttributeSet
import android.view.View

/**
 * 人脸框图层
 */
class FaceRectView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    fun clear() {
        invalidate()
    }
}
