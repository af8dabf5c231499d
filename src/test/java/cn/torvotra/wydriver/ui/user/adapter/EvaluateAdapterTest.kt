/*
 * Binds three evaluations in turn into one view holder, so each bind must clear what the previous
 * one set. It checks how the content, time, rating and tags show for full, null and empty fields.
 */
package cn.torvotra.wydriver.ui.user.adapter

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.RatingBar
import android.widget.TextView
import cn.torvotra.wydriver.R
import cn.torvotra.wydriver.models.Evaluate
import com.google.android.flexbox.FlexboxLayoutManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EvaluateAdapterTest {
    @Test
    fun tagsSplitOnBarAndEmptyPartsHideOrBlankTheirViews() {
        val ctx = RuntimeEnvironment.getApplication()
        val a = EvaluateAdapter(arrayListOf(
            Evaluate("准时到达", "2024-05-06 18:20:00", 4.5, "准时|礼貌"),
            Evaluate(null, null, null, null),
            Evaluate("", "2024-05-07 09:00:00", 3.0, "车内干净")))
        val parent = RecyclerView(ctx).apply { layoutManager = LinearLayoutManager(ctx); adapter = a }
        // One holder serves all three positions, created for position 0's view type.
        val h = a.onCreateViewHolder(parent, a.getItemViewType(0))
        val content = h.findView<TextView>(R.id.tv_content)
        val tags = h.findView<RecyclerView>(R.id.mRecyclerView)
        assertTrue(tags.layoutManager is FlexboxLayoutManager)
        fun show(pos: Int): List<Any?> {
            a.onBindViewHolder(h, pos)
            return listOf(content.visibility, content.text.toString(), h.findView<TextView>(R.id.tv_time).text.toString(),
                h.findView<RatingBar>(R.id.rb_score).rating, tags.visibility, tags.adapter?.itemCount)
        }
        // The time keeps only its date part, the text before the space. "准时|礼貌" splits on the bar
        // into two tags.
        assertEquals(listOf(View.VISIBLE, "准时到达", "2024-05-06", 4.5f, View.VISIBLE, 2), show(0))
        // Null fields give blank text, a zero rating and a hidden tag list with no items. The
        // content view still stays visible.
        assertEquals(listOf(View.VISIBLE, "", "", 0f, View.GONE, 0), show(1))
        // An empty content string hides its view, unlike null. A tag string with no bar gives one
        // tag.
        assertEquals(listOf(View.GONE, "", "2024-05-07", 3f, View.VISIBLE, 1), show(2))
    }
}
