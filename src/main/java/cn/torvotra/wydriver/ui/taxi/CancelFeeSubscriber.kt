/*
 * Turns the quoted cancel fee into a confirm dialog. If the driver confirms, it opens
 * TCCancelOrderActivity with the order id and the module's cancel path.
 */
package cn.torvotra.wydriver.ui.taxi

import android.support.v4.app.FragmentActivity
import cn.torvotra.wydriver.endpoint.RespSubscriber
import cn.torvotra.wydriver.ui.express_car.OrderDetailActivity
import cn.torvotra.wydriver.ui.user.dialogs.ClearConfirmDialog
import cn.kt.baselib.ext.optDouble
import cn.kt.baselib.utils.format
import cn.kt.baselib.view.BaseView
import com.google.gson.JsonObject
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.support.v4.withArguments

/**
 * The fee from {tc|ec}/userOrder/imputedCancelMoney is shown in ClearConfirmDialog; on confirm the
 * reason screen cancels the order and returns RESULT_OK for request 1.
 */
class CancelFeeSubscriber(
    private val flag: Boolean,
    private val baseView: BaseView,
    view: BaseView,
    private val activity: FragmentActivity,
    private val orderId: String) : RespSubscriber<JsonObject>(view) {

    override fun onSuccess(resp: JsonObject?, msg: String?) {
        // A missing response or field gives 0.0. For example, a cancelMoney of 0 gives the plain
        // question, while 3.5 gives the fee message with that amount formatted.
        val fee = resp?.optDouble("cancelMoney") ?: 0.0
        // The host type picks the module: an OrderDetailActivity host cancels through ec, and any
        // other host cancels through tc.
        val path = if (activity is OrderDetailActivity) "ec/userOrder/cancelOrder" else "tc/userOrder/cancelOrder"
        val dialog = ClearConfirmDialog().withArguments("msg" to
                if (fee > 0) "现在取消订单需支付违约金${fee.format()}元，确定取消吗？" else "确定要取消该订单吗？")
        dialog.setCallback { which, _ ->
            if (which == 1) activity.startActivityForResult<TCCancelOrderActivity>(1, "id" to orderId, "path" to path)
        }
        dialog.show(activity.supportFragmentManager, "cancel")
    }

    override fun showToast(): Boolean = flag
}
