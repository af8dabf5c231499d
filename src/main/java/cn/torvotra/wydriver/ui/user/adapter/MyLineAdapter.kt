/*
 * Builds the rows of a driver's line list. onCreateViewHolder sets up each row's nested cost grid
 * once, when the holder is created. onBind fills the route text, gives the grid a new
 * LineCostAdapter, and wires the action button. A button click is passed to clickListener with the
 * row position, and that listener decides whether to pause or resume the line.
 */
package cn.torvotra.wydriver.ui.user.adapter

import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import android.widget.TextView
import cn.torvotra.wydriver.R
import cn.torvotra.wydriver.models.Line
import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder

class MyLineAdapter(mData: ArrayList<Line>): HFRecyclerAdapter<Line>(mData,R.layout.item_list_my_line) {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val holder = super.onCreateViewHolder(parent, viewType)
        // Only typeNormal holders are set up here; holders of any other view type are returned
        // unchanged.
        if(viewType ==typeNormal){
            holder.findView<RecyclerView>(R.id.rv_cost).apply {
                setHasFixedSize(true)
                layoutManager = GridLayoutManager(this@MyLineAdapter.context,2)
                // With nested scrolling off, the inner grid does not scroll on its own inside the
                // outer list.
                isNestedScrollingEnabled = false
            }
        }
        return holder
    }

    override fun onBind(holder: ViewHolder, position: Int, data: Line) {
        holder.setText(R.id.tv_name, data.name)
        holder.setText(R.id.tv_line_info, "${data.depCity}出发-到达${data.destCity}")
        // A fresh adapter is attached on every bind, so a recycled row never shows the previous
        // line's costs; a null costList gives an empty grid.
        holder.findView<RecyclerView>(R.id.rv_cost).adapter = LineCostAdapter(data.costList?:arrayListOf())
        holder.findView<TextView>(R.id.tv_action).apply {
            // serviceState 1 shows the pause label unselected; any other value shows the resume
            // label with the selected state.
            text = if(data.serviceState == 1) "暂停服务" else "恢复线路"
            isSelected = data.serviceState != 1
            setOnClickListener { v ->
                clickListener?.onItemClick(v,position)
            }
        }
    }
}
