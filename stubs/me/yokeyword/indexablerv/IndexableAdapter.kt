// Stand-in for IndexableRecyclerView (me.yokeyword.indexablerv, not served): the indexed list: items sorted and grouped under the first letter of their index field (pinyin initial for Chinese).
package me.yokeyword.indexablerv

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import java.text.Collator
import java.util.Locale

abstract class IndexableAdapter<T : IndexableEntity> {
    private var datas: List<T> = emptyList()
    internal var contentClickListener: OnItemContentClickListener<T>? = null
    internal var onChanged: (() -> Unit)? = null

    abstract fun onCreateTitleViewHolder(parent: ViewGroup?): RecyclerView.ViewHolder
    abstract fun onCreateContentViewHolder(parent: ViewGroup?): RecyclerView.ViewHolder
    abstract fun onBindTitleViewHolder(holder: RecyclerView.ViewHolder?, indexTitle: String?)
    abstract fun onBindContentViewHolder(holder: RecyclerView.ViewHolder?, entity: T?)

    fun setDatas(datas: List<T>) {
        this.datas = datas
        notifyDataSetChanged()
    }

    fun notifyDataSetChanged() {
        onChanged?.invoke()
    }

    fun setOnItemContentClickListener(listener: OnItemContentClickListener<T>) {
        contentClickListener = listener
    }

    /** Groups in index order: letter to (original position, item) pairs sorted by name. */
    internal fun groups(): List<Pair<String, List<Pair<Int, T>>>> {
        val collator = Collator.getInstance(Locale.CHINA)
        return datas.withIndex().groupBy { indexLetter(it.value.getFieldIndexBy()) }
            .toSortedMap(compareBy<String> { it == "#" }.thenBy { it })
            .map { (letter, items) ->
                letter to items.sortedWith(Comparator { a, b ->
                    collator.compare(a.value.getFieldIndexBy() ?: "", b.value.getFieldIndexBy() ?: "")
                }).map { it.index to it.value }
            }
    }

    interface OnItemContentClickListener<T> {
        fun onItemClick(v: View?, originalPosition: Int, currentPosition: Int, entity: T?)
    }

    companion object {
        private const val LETTERS = "ABCDEFGHJKLMNOPQRSTWXYZ"
        // First GB2312 level-1 character of each pinyin initial (level-1 characters are in pinyin order).
        private const val FIRSTS = "啊芭擦搭蛾发噶哈击喀垃妈拿哦啪期然撒塌挖昔压匝"
        private val gb2312 = charset("GB2312")

        private fun gbCode(c: Char): Int {
            val b = c.toString().toByteArray(gb2312)
            return if (b.size == 2) ((b[0].toInt() and 0xff) shl 8) or (b[1].toInt() and 0xff) else -1
        }

        private val bounds by lazy { FIRSTS.map { gbCode(it) } }

        fun indexLetter(name: String?): String {
            val c = name?.trim()?.firstOrNull() ?: return "#"
            if (c in 'a'..'z' || c in 'A'..'Z') return c.uppercaseChar().toString()
            val code = gbCode(c)
            // Only characters covered by this table get a letter, and all others go under #. The
            // library instead converts Chinese names to pinyin through a full pinyin library.
            if (code < bounds[0] || code > 0xD7F9) return "#"
            return LETTERS[bounds.indexOfLast { it <= code }].toString()
        }
    }
}
