/*
 * Puts each tag string into the tv_content view of one item_evaluate_tag row.
 */
package cn.torvotra.wydriver.ui.user.adapter

import cn.torvotra.wydriver.R
import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder

class EvaluateTagAdapter(mData: ArrayList<String>) : HFRecyclerAdapter<String>(mData, R.layout.item_evaluate_tag) {
    override fun onBind(holder: ViewHolder, position: Int, data: String) {
        holder.setText(R.id.tv_content, data)
    }
}
