/*
 * Checks the header and footer handling through EvaluateTagAdapter. The header and footer views
 * come back as the row views at the two ends, and the data rows between them share one view type.
 * Binding skips the header, and in a three-column grid both ends take the full width.
 */
package cn.kt.baselib.adapter

import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import cn.torvotra.wydriver.R
import cn.torvotra.wydriver.ui.user.adapter.EvaluateTagAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HeaderFooterRecyclerAdapterTest {
    @Test
    fun headerAndFooterWrapTheDataRowsAndSpanTheGrid() {
        val ctx = RuntimeEnvironment.getApplication()
        val a = EvaluateTagAdapter(arrayListOf("a", "b", "c"))
        val rv = RecyclerView(ctx).apply { layoutManager = GridLayoutManager(ctx, 3); adapter = a }
        val header = TextView(ctx)
        val footer = TextView(ctx)
        a.setFooterView(footer)
        // There are three data rows plus the footer, so the footer sits at position 3 while no
        // header exists.
        assertEquals(4, a.itemCount)
        assertSame(footer, a.onCreateViewHolder(rv, a.getItemViewType(3)).itemView)
        a.setHeaderView(header)
        assertEquals(5, a.itemCount)
        val types = (0..4).map { a.getItemViewType(it) }
        assertSame(header, a.onCreateViewHolder(rv, types[0]).itemView)
        assertSame(footer, a.onCreateViewHolder(rv, types[4]).itemView)
        assertEquals(1, types.subList(1, 4).distinct().size)
        val row = a.onCreateViewHolder(rv, types[2])
        // With the header at position 0, position 2 binds data index 1, which is "b".
        a.onBindViewHolder(row, 2)
        assertEquals("b", row.findView<TextView>(R.id.tv_content).text.toString())
        val spans = (rv.layoutManager as GridLayoutManager).spanSizeLookup
        // The header and footer span all three columns, and each data row takes one.
        assertEquals(listOf(3, 1, 1, 1, 3), (0..4).map { spans.getSpanSize(it) })
    }
}
