/*
 * Binds each Line to a row with its name, a departure-to-destination caption, a nested grid of its
 * costs and a delete control. onCreateViewHolder sets up the nested RecyclerView once per normal
 * holder, so onBind only has to swap in a fresh cost adapter.
 */
package cn.torvotra.wydriver.ui.user.adapter

import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import cn.torvotra.wydriver.R
import cn.torvotra.wydriver.models.Line
import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder

class SelectedLineAdapter(mData: ArrayList<Line>) : HFRecyclerAdapter<Line>(mData, R.layout.item_list_selected_line) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // The base adapter builds the holder for this view type; only TYPE_NORMAL rows contain
        // rv_cost, so header and footer holders skip the grid setup.
        val viewHolder = super.onCreateViewHolder(parent, viewType)

        // Each line item shows its costs in a nested two-column grid
        if (viewType == TYPE_NORMAL) {
            viewHolder.findView<RecyclerView>(R.id.rv_cost).run {
                setHasFixedSize(true)
                layoutManager = GridLayoutManager(this@SelectedLineAdapter.context, 2)
                // With nested scrolling off, the inner grid does not scroll on its own inside the
                // outer list.
                isNestedScrollingEnabled = false
            }
        }

        return viewHolder
    }

    override fun onBind(holder: ViewHolder, position: Int, data: Line) {
        holder.setText(R.id.tv_name, data.name)
        holder.setText(R.id.tv_line_info, "${data.depCity}出发-到达${data.destCity}")
        // A null cost list becomes empty, so the row shows no costs instead of failing.
        val costList = data.costList ?: arrayListOf()
        // A new LineCostAdapter on every bind replaces whatever a recycled holder showed before.
        holder.findView<RecyclerView>(R.id.rv_cost).adapter = LineCostAdapter(costList)
        // The position captured at bind time is passed to clickListener, which does nothing when
        // no listener is set.
        holder.setClickListener(R.id.tv_delete, View.OnClickListener { view ->
            clickListener?.onItemClick(view, position)
        })
    }
}
