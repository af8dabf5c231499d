/*
 * Binds each Order into an item_batch_passenger row showing avatar, name, time with rider count,
 * addresses and price. When type is 1, the select marker is hidden. Otherwise, tapping the marker
 * flips the order's isSelected flag, redraws the whole list, and then forwards the tap to
 * onItemClickListener.
 */
package cn.torvotra.wydriver.ui.express_car.adapters

import android.widget.TextView
import cn.torvotra.wydriver.R
import cn.torvotra.wydriver.models.Order
import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.utils.formatMoney
import cn.kt.baselib.utils.hide
import cn.kt.baselib.utils.show

/**
 * 类描述：批量订单
 */
class BatchPassengersAdapter(
        mData: ArrayList<Order>,
        val type: Int = 0//0选人1显示
) : HFRecyclerAdapter<Order>(mData, R.layout.item_batch_passenger) {

    override fun onBind(holder: ViewHolder, position: Int, data: Order) {
        val tvSelect = holder.findView<TextView>(R.id.tv_select)
        if (type == 1) {
            tvSelect.hide()
        } else {
            tvSelect.show()
            tvSelect.isSelected = data.isSelected
            tvSelect.setOnClickListener {
                // The flag is stored on the Order itself, so the selection survives view recycling
                // and can be read back from the data list.
                data.isSelected = !data.isSelected
                // Rebinds every row, so each marker's isSelected reflects the flag just toggled.
                notifyDataSetChanged()
                onItemClickListener?.onItemClick(it, position)
            }
        }
        holder.setImageUri(R.id.headView, data.avatar)
        holder.setText(R.id.tv_name, data.nickName)//名字
        // For example, with ridingNum 2 this shows the parsed time followed by " 2人乘车".
        holder.setText(R.id.tv_time, data.parseTime() + " ${data.ridingNum}人乘车")//时间
        holder.setText(R.id.tv_start_address, data.depAddress)
        holder.setText(R.id.tv_end_address, data.destAddress)
        holder.setText(R.id.tv_price, "${data.money.formatMoney()}元")
    }
}
