/*
 * Handles the server reply to ending a trip. On success it marks the fragment's order finished,
 * tells the driver, and lets an OrderDetailActivity host move on. On failure it reports the order
 * as canceled to the fragment.
 */
package cn.torvotra.wydriver.ui.express_car.chat

import cn.torvotra.wydriver.endpoint.RespSubscriber
import cn.torvotra.wydriver.ui.express_car.OrderDetailActivity
import cn.torvotra.wydriver.ui.taxi.trip.BaseTripFragment
import cn.kt.baselib.utils.showToast
import cn.kt.baselib.view.BaseView
import com.google.gson.JsonObject

/** ec/driverOrder/completeTheTravel: the passenger is delivered (state 8) and the finished-order screen follows. */
class EndTripSubscriber(
    private val flag: Boolean,
    private val baseView: BaseView,
    view: BaseView,
    private val fragment: BaseTripFragment,
    trip: BaseTripFragment) : RespSubscriber<JsonObject>(view) {

    override fun onSuccess(resp: JsonObject?, message: String?) {
        fragment.order.state = 8
        fragment.showToast("行程已结束！")
        (fragment.activity as? OrderDetailActivity)?.onFinishTrip()
    }

    override fun showToast(): Boolean = flag

    /**
     * super.onError runs first, so the base handling is done before the fragment reacts to the
     * error message.
     */
    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
        fragment.onOrderCanceled(msg)
    }
}
