// Stand-in for IndexableRecyclerView (me.yokeyword.indexablerv, not served): a RecyclerView of header rows, index titles and items, with a side index bar.
package me.yokeyword.indexablerv

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

@Suppress("UNCHECKED_CAST")
class IndexableLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private class Row(val viewType: Int, val owner: Any?, val item: Any?, val letter: String, val original: Int)

    private val recycler = RecyclerView(context)
    private val indexBar = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER }
    private val overlay = TextView(context).apply {
        visibility = View.GONE
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 32f)
    }
    private val rows = ArrayList<Row>()
    private val headers = ArrayList<IndexableHeaderAdapter<*>>()
    private var adapter: IndexableAdapter<*>? = null
    private var overlayColor = Color.GRAY
    private var stickyEnable = true

    private val inner = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = rows.size
        override fun getItemViewType(position: Int) = rows[position].viewType

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
            TITLE -> adapter!!.onCreateTitleViewHolder(parent)
            CONTENT -> adapter!!.onCreateContentViewHolder(parent)
            else -> headers.first { it.getItemViewType() == viewType }.onCreateContentViewHolder(parent)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val row = rows[position]
            var click: ((View) -> Unit)? = null
            when (row.viewType) {
                TITLE -> adapter!!.onBindTitleViewHolder(holder, row.item as String)
                CONTENT -> (row.owner as IndexableAdapter<IndexableEntity>).let { a ->
                    a.onBindContentViewHolder(holder, row.item as IndexableEntity)
                    a.contentClickListener?.let { l -> click = { v -> l.onItemClick(v, row.original, holder.adapterPosition, row.item) } }
                }
                else -> (row.owner as IndexableHeaderAdapter<Any?>).let { h ->
                    h.onBindContentViewHolder(holder, row.item)
                    h.headerClickListener?.let { l -> click = { v -> l.onItemClick(v, holder.adapterPosition, row.item) } }
                }
            }
            holder.itemView.setOnClickListener(click?.let { c -> View.OnClickListener { c(it) } })
            if (click == null) holder.itemView.isClickable = false
        }
    }

    init {
        recycler.adapter = inner
        addView(recycler, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(indexBar, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.END))
        val size = (72 * resources.displayMetrics.density).toInt()
        addView(overlay, LayoutParams(size, size, Gravity.CENTER))
        indexBar.setOnTouchListener { v, e ->
            val n = indexBar.childCount
            if (n == 0) return@setOnTouchListener false
            val i = (0 until n).firstOrNull { e.y < indexBar.getChildAt(it).bottom } ?: n - 1
            val letter = (indexBar.getChildAt(i) as TextView).text.toString()
            if (e.action == MotionEvent.ACTION_UP || e.action == MotionEvent.ACTION_CANCEL) {
                overlay.visibility = View.GONE
            } else {
                overlay.text = letter
                overlay.background = GradientDrawable().apply { setColor(overlayColor); cornerRadius = size / 2f }
                overlay.visibility = View.VISIBLE
                scrollToIndex(letter)
            }
            v.performClick()
            true
        }
    }

    fun setLayoutManager(layoutManager: RecyclerView.LayoutManager) {
        recycler.layoutManager = layoutManager
    }

    fun setOverlayStyle_MaterialDesign(color: Int) {
        // Only the fill colour of the centred overlay changes, whereas the library's Material
        // Design style draws a bubble beside the index bar.
        overlayColor = color
    }

    fun setStickyEnable(enable: Boolean) {
        // The flag is only stored, so no title is pinned at the top while scrolling. The library
        // shows a sticky title by default.
        stickyEnable = enable
    }

    fun <T : IndexableEntity> setAdapter(adapter: IndexableAdapter<T>) {
        this.adapter?.onChanged = null
        this.adapter = adapter
        adapter.onChanged = { rebuild() }
        rebuild()
    }

    fun addHeaderAdapter(header: IndexableHeaderAdapter<*>?) {
        if (header != null && !headers.contains(header)) {
            headers.add(header)
            rebuild()
        }
    }

    fun removeHeaderAdapter(header: IndexableHeaderAdapter<*>?) {
        if (headers.remove(header)) rebuild()
    }

    private fun scrollToIndex(letter: String) {
        val pos = rows.indexOfFirst { it.letter == letter }
        if (pos < 0) return
        val lm = recycler.layoutManager
        if (lm is LinearLayoutManager) lm.scrollToPositionWithOffset(pos, 0) else recycler.scrollToPosition(pos)
    }

    private fun rebuild() {
        rows.clear()
        for (h in headers) {
            h.indexTitle?.let { rows.add(Row(TITLE, null, it, h.index, -1)) }
            h.datas.forEachIndexed { i, d -> rows.add(Row(h.getItemViewType(), h, d, h.index, i)) }
        }
        adapter?.groups()?.forEach { (letter, items) ->
            rows.add(Row(TITLE, null, letter, letter, -1))
            items.forEach { (original, item) -> rows.add(Row(CONTENT, adapter, item, letter, original)) }
        }
        inner.notifyDataSetChanged()
        indexBar.removeAllViews()
        rows.map { it.letter }.distinct().forEach { letter ->
            indexBar.addView(TextView(context).apply {
                text = letter
                gravity = Gravity.CENTER
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
                setPadding(12, 1, 12, 1)
            })
        }
    }

    companion object {
        private const val TITLE = Int.MAX_VALUE
        private const val CONTENT = Int.MAX_VALUE - 1
    }
}
