// Stand-in for IndexableRecyclerView (me.yokeyword.indexablerv, not served): rows shown above the indexed list, under their own index.
package me.yokeyword.indexablerv

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

abstract class IndexableHeaderAdapter<T>(val index: String, val indexTitle: String?, val datas: List<T>) {
    internal var headerClickListener: OnItemHeaderClickListener<T>? = null

    abstract fun onCreateContentViewHolder(parent: ViewGroup?): RecyclerView.ViewHolder
    abstract fun onBindContentViewHolder(holder: RecyclerView.ViewHolder?, entity: T?)
    abstract fun getItemViewType(): Int

    fun setOnItemHeaderClickListener(listener: OnItemHeaderClickListener<T>) {
        headerClickListener = listener
    }

    interface OnItemHeaderClickListener<T> {
        fun onItemClick(v: View?, currentPosition: Int, entity: T?)
    }
}
