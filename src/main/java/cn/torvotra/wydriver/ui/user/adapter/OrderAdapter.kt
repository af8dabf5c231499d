/*
 * Binds orders into list rows. Each row shows the order type, a state label coloured by state
 * code, the start time, both addresses, and an optional remark.
 */
package cn.torvotra.wydriver.ui.user.adapter

import android.support.v4.content.ContextCompat
import android.widget.TextView
import cn.torvotra.wydriver.R
import cn.torvotra.wydriver.models.Order
import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.ext.hide
import cn.kt.baselib.ext.show

class OrderAdapter(mData: ArrayList<Order>) : HFRecyclerAdapter<Order>(mData, R.layout.item_list_order) {
    override fun onBind(holder: ViewHolder, position: Int, data: Order) {
        holder.setText(R.id.tv_type, if (data.isAppointmentOrder != 1) "快车" else "快车预约")
        val viewState = holder.findView<TextView>(R.id.tv_state)
        viewState.text = data.stateStr()
        // The when expression yields a colour resource id, and run resolves it: states 2–7 use
        // colorAccent, 8, 9 and 20–22 use color_b0b, and any other code uses color_33.
        when (data.state) {
            2, 3, 4, 5, 6, 7 -> R.color.colorAccent
            8, 9,20,21,22 -> R.color.color_b0b
            else -> R.color.color_33
        }.run {
            viewState.setTextColor(ContextCompat.getColor(context, this))
        }

        holder.setText(R.id.tv_start_time, data.parseTime())
        holder.setText(R.id.tv_start_address, data.depAddress)
        holder.setText(R.id.tv_end_address, data.destAddress)
        holder.findView<TextView>(R.id.tv_remark).apply {
            // Because holders are recycled, show() is called explicitly; otherwise a row once
            // hidden for an empty mark would stay hidden.
            if (data.mark.isNullOrEmpty()) hide() else {
                show()
                text = data.mark
            }
        }
    }
}
