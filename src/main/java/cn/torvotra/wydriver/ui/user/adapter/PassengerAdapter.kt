/*
 * Binds passenger orders into list rows with avatar, nickname, start time with rider count, both
 * addresses, and the fare formatted as money.
 */
package cn.torvotra.wydriver.ui.user.adapter

import cn.torvotra.wydriver.R
import cn.torvotra.wydriver.models.Order
import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.ext.formatMoney

class PassengerAdapter(mData: ArrayList<Order>): HFRecyclerAdapter<Order>(mData,R.layout.item_list_passenger) {
    override fun onBind(holder: ViewHolder, position: Int, data: Order) {
        holder.setImageUri(R.id.headView,data.avatar)
        holder.setText(R.id.tv_name,data.nickName)
        // Joins the parsed time and the rider count, giving for example "<time> 2人乘车" when
        // ridingNum is 2.
        holder.setText(R.id.tv_time, "${data.parseTime()} ${data.ridingNum}人乘车")
        holder.setText(R.id.tv_start_address, data.depAddress)
        holder.setText(R.id.tv_end_address, data.destAddress)
        holder.setText(R.id.tv_price, "${formatMoney(data.money)}元")

    }
}
