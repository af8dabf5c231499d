/*
 * Binds each Order to one item_list_order row. The type label gets a booking suffix, and the state
 * text is coloured by state group. The start time, both addresses and an optional remark fill the
 * remaining views. with(data) makes the Order's fields and methods the default receiver, so state,
 * mark and the addresses below are read from the bound order.
 */
package cn.torvotra.wydriver.ui.taxi.adapter

import android.support.v4.content.ContextCompat
import android.widget.TextView
import cn.torvotra.wydriver.R
import cn.torvotra.wydriver.models.Order
import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.visible
import org.jetbrains.anko.textColor
import java.util.ArrayList

class TCOrderAdapter(mData: ArrayList<Order>) : HFRecyclerAdapter<Order>(mData, R.layout.item_list_order) {

    override fun onBind(holder: ViewHolder, position: Int, data: Order) {
        with(data) {
            val typeName = name()
            // A null isAppointmentOrder counts as not a booking. Only the value 1 adds the suffix
            // to the type name.
            holder.setText(R.id.tv_type, if (isAppointmentOrder != null && isAppointmentOrder == 1) typeName + "预约" else typeName)
            val tvState = holder.findView<TextView>(R.id.tv_state)
            tvState.text = stateStr()
            // States 2 to 7 use the accent colour, and 8, 9, 15, 20, 21 and 22 use color_b0b. Any
            // other value, null included, falls to color_33.
            when (state) {
                2, 3, 4, 5, 6, 7 -> tvState.textColor = ContextCompat.getColor(context, R.color.colorAccent)
                8, 9, 20, 21, 22, 15 -> tvState.textColor = ContextCompat.getColor(context, R.color.color_b0b)
                else -> tvState.textColor = ContextCompat.getColor(context, R.color.color_33)
            }
            holder.setText(R.id.tv_start_time, parseTime())
            holder.setText(R.id.tv_start_address, depAddress)
            holder.setText(R.id.tv_end_address, destAddress)

            val tvRemark = holder.findView<TextView>(R.id.tv_remark)
            // Rows with a null or empty remark hide the remark view with gone(), so it takes no
            // space in the row.
            if (mark.isNullOrEmpty()) tvRemark.gone() else {
                tvRemark.visible()
                tvRemark.text = mark
            }
        }
    }
}
