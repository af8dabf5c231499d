/*
 * Shows every passenger who shares the trip of the order passed in the intent. The RecyclerView
 * gets its adapter before the request goes out, and the adapter reads the same passengers list, so
 * filling that list and calling notifyDataSetChanged in onSuccess is all it takes to redraw.
 */
package cn.torvotra.wydriver.ui.express_car

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import cn.torvotra.wydriver.R
import cn.torvotra.wydriver.endpoint.ApiConfig
import cn.torvotra.wydriver.endpoint.RespSubscriber
import cn.torvotra.wydriver.models.Order
import cn.torvotra.wydriver.models.TripOrder
import cn.torvotra.wydriver.ui.user.adapter.PassengerAdapter
import cn.torvotra.wydriver.utils.toRequestBody
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.applySchedulers
import kotlinx.android.synthetic.main.activity_passengers.*

/** 同行乘客：订单（"data" = Order）所在行程的全部乘客。 */
class PassengersActivity : TitleActivity() {
    private val passengers = ArrayList<Order>()
    private val adapter by lazy { PassengerAdapter(passengers) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_passengers)
        setTitle("同行乘客")
        rv_passengers.layoutManager = LinearLayoutManager(this)
        rv_passengers.adapter = adapter
        val order = intent.getSerializableExtra("data") as Order
        showDialog()
        ApiConfig.apiService.post("ec/driver/getOrderInfo", mapOf("orderId" to (order.orderId ?: "")).toRequestBody())
            .applySchedulers()
            .subscribe(object : RespSubscriber<TripOrder>(this) {
                override fun onSuccess(resp: TripOrder?, msg: String?) {
                    // If the response or its orderList is null, the list falls back to the order
                    // that opened this screen, so after a success it is never left empty.
                    passengers.addAll(resp?.orderList ?: arrayListOf(order))
                    adapter.notifyDataSetChanged()
                }
            })
    }
}
