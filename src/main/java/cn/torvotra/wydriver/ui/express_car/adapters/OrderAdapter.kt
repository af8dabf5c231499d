/*
 * Binds each Order into an item_list_order row with a type label, the state text coloured by state
 * code, the start time, both addresses and an optional remark.
 */
package cn.torvotra.wydriver.ui.express_car.adapters

import android.support.v4.content.ContextCompat
import android.widget.TextView
import cn.torvotra.wydriver.R
import cn.torvotra.wydriver.models.Order
import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.utils.hide
import cn.kt.baselib.utils.show

/**
 * 类描述：订单列表适配器
 */
class OrderAdapter(
        mData: ArrayList<Order>
) : HFRecyclerAdapter<Order>(mData, R.layout.item_list_order) {
    override fun onBind(holder: ViewHolder, position: Int, data: Order) {
        val name = data.name()
        val appointmentOrder = data.isAppointmentOrder
        // The suffix is added only when isAppointmentOrder equals 1, so a name N becomes "N预约".
        // Any other value shows the name alone.
        holder.setText(R.id.tv_type, if (appointmentOrder == 1) "${name}预约" else name)
        val tvState = holder.findView<TextView>(R.id.tv_state)
        tvState.text = data.stateStr()//状态
        // States 2 to 7 use colorAccent, while 8, 9, 15, 20, 21 and 22 use color_b0b; for example,
        // state 15 gets color_b0b. Every other code falls to color_33. A colour is set on every
        // bind, so a recycled row never keeps the previous row's colour.
        when (data.state) {
            2, 3, 4, 5 ->
                tvState.setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
            6, 7 ->
                tvState.setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
            8, 9 ->
                tvState.setTextColor(ContextCompat.getColor(context, R.color.color_b0b))
            20, 21, 22, 15 ->
                tvState.setTextColor(ContextCompat.getColor(context, R.color.color_b0b))
            else ->
                tvState.setTextColor(ContextCompat.getColor(context, R.color.color_33))
        }
        holder.setText(R.id.tv_start_time, data.parseTime())//开始时间
        holder.setText(R.id.tv_start_address, data.depAddress)//起点
        holder.setText(R.id.tv_end_address, data.destAddress)//终点
        val tvRemark = holder.findView<TextView>(R.id.tv_remark)
        val mark = data.mark//备注
        // A null or empty mark hides the remark. The other branch calls show() because a recycled
        // row may have been hidden on an earlier bind.
        if (mark.isNullOrEmpty()) {
            tvRemark.hide()
        } else {
            tvRemark.show()
            tvRemark.text = mark
        }
    }
}
