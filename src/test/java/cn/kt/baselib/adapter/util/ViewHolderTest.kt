/*
 * Checks the cache in ViewHolder.findView: a found view is kept even after it is replaced, while a
 * missing one is looked up again on the next call.
 */
package cn.kt.baselib.adapter.util

import android.widget.FrameLayout
import android.widget.TextView
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ViewHolderTest {
    @Test
    fun findViewKeepsFoundViewsAndRetriesMissingOnes() {
        val ctx = RuntimeEnvironment.getApplication()
        val root = FrameLayout(ctx)
        val first = TextView(ctx).apply { id = 11 }
        root.addView(first)
        val holder = ViewHolder(root)
        assertSame(first, holder.findView<TextView>(11))
        root.removeView(first)
        root.addView(TextView(ctx).apply { id = 11 })
        // The replacement with the same id is ignored, and the cached first view comes back.
        assertSame(first, holder.findView<TextView>(11))
        // A missing id throws and caches nothing, so the view added next is found.
        assertThrows(NullPointerException::class.java) { holder.findView<TextView>(12) }
        val late = TextView(ctx).apply { id = 12 }
        root.addView(late)
        assertSame(late, holder.findView<TextView>(12))
    }
}
