/*
 * Binds income records into list rows: each row shows the record's remark as its type, its
 * creation time, and its money amount formatted with a yuan sign.
 */
package cn.torvotra.wydriver.ui.user.adapter

import android.widget.TextView
import cn.torvotra.wydriver.R
import cn.torvotra.wydriver.models.Record
import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.ext.formatMoney

class IncomeRecordAdapter(mData: ArrayList<Record>) : HFRecyclerAdapter<Record>(mData, R.layout.item_list_income_record) {
    override fun onBind(holder: ViewHolder, position: Int, data: Record) {
        // A null or empty remark falls back to a fixed express-car order label, so the type text
        // is never blank.
        holder.findView<TextView>(R.id.tv_type).text = if (data.remark.isNullOrEmpty()) "快车订单" else data.remark
        holder.setText(R.id.tv_time, data.createTime)
        holder.setText(R.id.tv_price, "¥${formatMoney(data.money)}")
    }
}
