/*
 * Handles the brand-list response for VehicleTypeActivity: on success it swaps the activity's
 * shared brand list for the returned brands in reversed order and refreshes the brand adapter,
 * while errors go to the base handling.
 */
package cn.torvotra.wydriver.ui.user

import cn.torvotra.wydriver.models.CarBrand
import cn.torvotra.wydriver.endpoint.RespSubscriber
import cn.kt.baselib.view.BaseView

class ModelListSubscriber(private val showToast: Boolean, private val view: BaseView, baseView: BaseView, private val activity: VehicleTypeActivity) : RespSubscriber<ArrayList<CarBrand>>(baseView) {
    override fun showToast(): Boolean = showToast
    override fun onSuccess(resp: ArrayList<CarBrand>?, msg: String?) {
        // A null response leaves the current brand list and adapter untouched.
        resp?.let {
            activity.carBrands.clear()
            activity.carBrands.addAll(it)
            activity.carBrands.reverse()
            activity.brandAdapter.notifyDataSetChanged()
        }
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
