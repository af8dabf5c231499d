/*
 * Handles the registration response: on success it opens FinishRegisterActivity for result with
 * request code 2 from the given activity, and errors go to the base subscriber's handling.
 */
package cn.torvotra.wydriver.ui.user

import cn.torvotra.wydriver.endpoint.RespSubscriber
import cn.kt.baselib.view.BaseView
import com.google.gson.JsonObject
import org.jetbrains.anko.startActivityForResult

class RegisterResponseSubscriber(private val showToast: Boolean, private val view: BaseView, baseView: BaseView, private val activity: FaceRegisterBackupActivity) :
        RespSubscriber<JsonObject>(baseView) {

    override fun onSuccess(resp: JsonObject?, msg: String?) {
        activity.startActivityForResult<FinishRegisterActivity>(2)
    }

    /**
     * The constructor flag decides whether the base class shows toasts.
     */
    override fun showToast() = showToast

    override fun onError(resultCode: Int, msg: String) {
        super.onError(resultCode, msg)
    }
}
