/*
 * A serializable parent trip order read from JSON by field name, holding its child orders and trip
 * summary fields; it reports the lowest child state and turns its own state code into a display
 * label.
 */
package cn.torvotra.wydriver.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class TripOrder(
    @SerializedName("parentOrderId") val id: String? = ""
) : Serializable {
    var orderList: ArrayList<Order>? = ArrayList()
    val parentOrderNo: String? = ""
    var parentOrderState: Int? = 0
    var state: Int? = 0
    val money: Double? = 0.0
    val totalSeatNum: Int? = 0
    val seatNum: Int? = 0
    val isShopOrder: Int? = 0
    val depAddress: String? = ""
    val orderTime: String? = ""
    @SerializedName("endTravelTime") val finishTime: String? = ""
    val depCity: String? = ""
    val destCity: String? = ""
    val orderType: String? = ""

    // State of the child order with the lowest state, 0 if there is none
    fun childState(): Int {
        val orders = orderList ?: return 0
        if (orders.isEmpty()) {
            return 0
        }
        var order = orders[0]
        var state = order.state ?: 0
        // A null child state counts as 0, and the strict comparison keeps the earliest order on
        // ties.
        orders.drop(1).forEach {
            val st = it.state ?: 0
            if (state > st) {
                order = it
                state = st
            }
        }
        return order.state ?: 0
    }

    /**
     * Codes 0 and 10 share one label and 20 to 22 another; any other code, null included, gives an
     * empty string.
     */
    fun getStateStr() = when (state) {
        0, 10 -> "待服务"
        1 -> "服务中"
        2 -> "已完成"
        20, 21, 22 -> "已取消"
        else -> ""
    }
}
