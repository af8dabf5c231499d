/*
 * Renders each cost entry as one grid cell of text, "serviceType:cost元/人", with the price and unit
 * part coloured by a span.
 */
package cn.torvotra.wydriver.ui.user.adapter

import cn.torvotra.wydriver.R
import cn.torvotra.wydriver.models.Cost
import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.ext.SpannableHelper

class LineCostAdapter(mData: ArrayList<Cost>): HFRecyclerAdapter<Cost>(mData,R.layout.item_grid_line_cost) {
    override fun onBind(holder: ViewHolder, position: Int, data: Cost) {
        // For serviceType "A" and cost "50" the string is "A:50元/人" (length 9), so the span starts
        // at 9-3-2=4 and covers "50元/人"; the 3 is the unit's length.
        val str = "${data.serviceType}:${data.cost}元/人"
        // 价格和单位部分高亮
        val spanStr = SpannableHelper(str).setColor(context,str.length-3-(data.cost?.length?:0),str.length, R.color.colorAccent).build()
        holder.setText(R.id.tv_content,spanStr)
    }
}
