/*
 * Reuses the taxi finished-order screen with module "ec". After the parent fills in the order, it
 * shows two extra buttons: one opens the passenger list for the order, the other opens the subsidy
 * form.
 */
package cn.torvotra.wydriver.ui.express_car

import cn.torvotra.wydriver.models.Order
import cn.torvotra.wydriver.models.TripOrder
import cn.torvotra.wydriver.ui.taxi.TCOrderFinishedDetailActivity
import cn.kt.baselib.utils.visible
import kotlinx.android.synthetic.main.activity_order_finished_detail.*
import org.jetbrains.anko.startActivity

/** 快车已完成订单：费用明细，另可查看同行乘客、为本次行程申请空补。 */
class OrderFinishedDetailActivity : TCOrderFinishedDetailActivity() {
    override val module = "ec"

    override fun show(order: Order) {
        super.show(order)
        tv_passengers.visible()
        tv_passengers.setOnClickListener { startActivity<PassengersActivity>("data" to order) }
        tv_subsidy.visible()
        // The subsidy form receives a TripOrder built from the order id alone.
        tv_subsidy.setOnClickListener { startActivity<ApplySubsidyActivity>("data" to TripOrder(order.orderId)) }
    }
}
