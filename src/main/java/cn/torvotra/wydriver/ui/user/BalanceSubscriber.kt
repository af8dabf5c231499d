/*
 * Handles the wallet-home response for MyWalletActivity. On success it reads balanceMoney,
 * orderMoney and cancelOrderMoney from the JSON, stores the balance on the activity and writes
 * formatted amounts into the activity's balance views. A null body leaves the screen as it was.
 */
package cn.torvotra.wydriver.ui.user

import android.widget.TextView
import cn.torvotra.wydriver.R
import cn.torvotra.wydriver.endpoint.RespSubscriber
import cn.kt.baselib.view.BaseView
import cn.kt.baselib.utils.formatAmount
import cn.kt.baselib.utils.optDouble
import com.google.gson.JsonObject

class BalanceSubscriber(
    private val showToast: Boolean,
    private val viewRef: BaseView,
    baseView: BaseView,
    private val activity: MyWalletActivity
    ) : RespSubscriber<JsonObject>(baseView) {
    override fun onSuccess(obj: JsonObject?, msg: String?) {
        obj?.let {
            val balanceMoney = it.optDouble("balanceMoney")
            val cancelOrderMoney = it.optDouble("cancelOrderMoney")
            val orderMoney = it.optDouble("orderMoney")
            // withdraw posts this field as the amount, so until a response lands here it stays
            // 0.0.
            activity.balance = balanceMoney
            activity.findViewById<TextView>(R.id.tv_balance).also {tv ->
                tv.text = "￥" + balanceMoney.formatAmount()
            }
            activity.findViewById<TextView>(R.id.tv_balance_detail).also {tv ->
                tv.text = "历史总收入￥${orderMoney.formatAmount()}，因取消订单等原因扣款￥${cancelOrderMoney.formatAmount()}"
            }
        }
    }

    /**
     * Response messages are toasted only when showToast is set.
     */
    override fun showToast(): Boolean = showToast

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
