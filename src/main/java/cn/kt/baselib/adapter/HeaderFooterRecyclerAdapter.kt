/*
 * Shows an optional header row before the data rows and an optional footer row after them. Row
 * types tell the three kinds apart. When a header exists, positions shift by one before data
 * binding. In a grid, header and footer span a full row. Header and footer appear only after their
 * setters are called, and each setter refreshes the whole list.
 */
package cn.kt.baselib.adapter

import android.support.annotation.LayoutRes
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import cn.kt.baselib.adapter.util.ViewHolder

@Suppress("UNCHECKED_CAST")
abstract class HeaderFooterRecyclerAdapter<T : Any>(data: ArrayList<T>, @LayoutRes layoutId: Int) : BaseRecyclerAdapter<T>(data, layoutId) {

    companion object {
        const val TYPE_NORMAL = 0
    }

    @JvmField protected var typeNormal = TYPE_NORMAL
    /**
     * Header and footer types are negative so they differ from the default normal type of 0; a
     * subclass that changes typeNormal must avoid -3 and -1.
     */
    private val typeHeader = -3
    private val typeFooter = -1
    var headerViewHolder: ViewHolder? = null
    var footerViewHolder: ViewHolder? = null

    protected fun getTypeHeader(): Int {
        return typeHeader
    }

    protected fun getTypeNormal(): Int {
        return typeNormal
    }

    protected fun getTypeFooter(): Int {
        return typeFooter
    }

    override fun getItemViewType(position: Int): Int =
            when {
                this.isHeader(position) -> typeHeader
                this.isFooter(position) -> typeFooter
                else -> typeNormal
            }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return when (viewType) {
            // The same holder instance is returned every time, so header and footer views are
            // never inflated here; getItemViewType yields these types only when the holder exists.
            typeHeader -> headerViewHolder!!
            typeFooter -> footerViewHolder!!
            else -> super.onCreateViewHolder(parent, viewType)
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (!this.isHeader(position) && !this.isFooter(position)) {
            // Header and footer are left unbound, and data rows shift down by one when a header
            // exists, so position 3 binds data index 2.
            super.onBindViewHolder(holder, position - (if (this.hasHeader()) 1 else 0))
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)

        val layoutManager = recyclerView.layoutManager
        // Only a grid layout manager already set at attach time gets the lookup.
        if (layoutManager is GridLayoutManager) {
            layoutManager.spanSizeLookup = GridSpanSizeLookup(layoutManager)
        }
    }

    /**
     * With 5 data items, a header and a footer this gives 7: header at 0, data at 1 to 5, footer
     * at 6.
     */
    override fun getItemCount(): Int {
        var itemCount = super.getItemCount()
        if (this.hasHeader()) ++itemCount
        if (this.hasFooter()) ++itemCount
        return itemCount
    }

    fun getDataItemCount(): Int {
        return super.getItemCount()
    }

    fun setHeaderView(view: View) {
        // Setting the same view again does nothing; a new view replaces the holder and refreshes
        // every row, since positions may shift.
        if (this.headerViewHolder == null || view != headerViewHolder!!.itemView) {
            this.headerViewHolder = ViewHolder(view)
            this.notifyDataSetChanged()
        }

    }

    fun setFooterView(view: View) {
        if (this.footerViewHolder == null || view != footerViewHolder!!.itemView) {
            this.footerViewHolder = ViewHolder(view)
            this.notifyDataSetChanged()
        }

    }

    protected fun hasHeader(): Boolean {
        return this.headerViewHolder != null
    }

    protected fun hasFooter(): Boolean {
        return this.footerViewHolder != null
    }

    private fun isHeader(position: Int): Boolean {
        return this.hasHeader() && position == 0
    }

    private fun isFooter(position: Int): Boolean {
        return this.hasFooter() && position == this.getDataItemCount() + (if (this.hasHeader()) 1 else 0)
    }

    /** Lets header and footer rows span the full width of a grid. */
    private inner class GridSpanSizeLookup internal constructor(private val layoutManager: GridLayoutManager) : GridLayoutManager.SpanSizeLookup() {

        override fun getSpanSize(position: Int): Int {
            return if (!this@HeaderFooterRecyclerAdapter.isHeader(position) && !this@HeaderFooterRecyclerAdapter.isFooter(position)) 1 else this.layoutManager.spanCount
        }
    }

}
