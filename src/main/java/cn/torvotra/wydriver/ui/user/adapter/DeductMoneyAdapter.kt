/*
 * Renders deduction records in the income-record row layout and shows each amount as a negative
 * figure.
 */
package cn.torvotra.wydriver.ui.user.adapter

import cn.torvotra.wydriver.R
import cn.torvotra.wydriver.models.Record
import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.ext.formatMoney

class DeductMoneyAdapter(mData: ArrayList<Record>) : HFRecyclerAdapter<Record>(mData, R.layout.item_list_income_record) {
    override fun onBind(holder: ViewHolder, position: Int, data: Record) {
        // A null or empty remark falls back to the cancel-order deduction label.
        holder.setText(R.id.tv_type, if (data.remark.isNullOrEmpty()) "取消订单扣款" else data.remark)
        holder.setText(R.id.tv_time, data.createTime)
        holder.setText(R.id.tv_price, "-¥${formatMoney(data.money)}")
    }
}
