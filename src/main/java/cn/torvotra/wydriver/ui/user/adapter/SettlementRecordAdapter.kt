/*
 * Renders settlement records as rows with an audit-status label, the creation time and the
 * requested amount shown as money.
 */
package cn.torvotra.wydriver.ui.user.adapter

import android.support.v4.content.ContextCompat
import android.widget.TextView
import cn.torvotra.wydriver.R
import cn.torvotra.wydriver.models.SettlementRecord
import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.utils.formatMoney

class SettlementRecordAdapter(mData: ArrayList<SettlementRecord>) : HFRecyclerAdapter<SettlementRecord>(mData, R.layout.item_list_settlement_record) {

    override fun onBind(holder: ViewHolder, position: Int, data: SettlementRecord) {
        holder.findView<TextView>(R.id.tv_type).run {
            // Each of states 0, 1 and 2 sets both a label and a colour (accent, color_33 or red).
            when (data.auditState) {
                0 -> {
                    text = "待审核"
                    setTextColor(ContextCompat.getColor(this@SettlementRecordAdapter.context, R.color.colorAccent))
                }

                1 -> {
                    text = "已提现"
                    setTextColor(ContextCompat.getColor(this@SettlementRecordAdapter.context, R.color.color_33))
                }

                2 -> {
                    text = "已拒绝"
                    setTextColor(ContextCompat.getColor(this@SettlementRecordAdapter.context, R.color.red))
                }

                else -> text = "未知状态"
            }
        }
        holder.setText(R.id.tv_time, data.createTime)
        // applyMoney goes through formatMoney and gets a leading ¥ sign.
        holder.setText(R.id.tv_price, "¥${data.applyMoney.formatMoney()}")
    }
}
