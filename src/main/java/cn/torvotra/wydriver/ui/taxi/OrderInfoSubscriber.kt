/*
 * Feeds a reloaded trip back into whichever detail screen hosts this subscriber, calling
 * batchArrived with type 0 on it.
 */
package cn.torvotra.wydriver.ui.taxi

import android.app.Activity
import cn.torvotra.wydriver.endpoint.RespSubscriber
import cn.torvotra.wydriver.models.TripOrder
import cn.torvotra.wydriver.ui.express_car.OrderDetailActivity
import cn.kt.baselib.view.BaseView

/** The trip reloaded from {tc|ec}/driver/getOrderInfo rebuilds the detail screen (batchArrived type 0). */
class OrderInfoSubscriber(
    private val flag: Boolean,
    private val baseView: BaseView,
    view: BaseView,
    private val activity: Activity) : RespSubscriber<TripOrder>(view) {

    override fun onSuccess(resp: TripOrder?, msg: String?) {
        // A null trip is dropped. A host of any other type is ignored too, because both as? casts
        // yield null for it.
        resp ?: return
        (activity as? TCOrderDetailActivity)?.batchArrived(resp, 0)
        (activity as? OrderDetailActivity)?.batchArrived(resp, 0)
    }

    override fun showToast(): Boolean = flag
}
