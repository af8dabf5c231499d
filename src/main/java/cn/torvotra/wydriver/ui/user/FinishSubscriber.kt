/*
 * Ends registration when the server accepts the request: it opens FinishRegisterActivity and
 * closes RegisterInfoActivity with RESULT_OK. Errors go to RespSubscriber's handling.
 */
package cn.torvotra.wydriver.ui.user

import android.app.Activity
import cn.torvotra.wydriver.endpoint.RespSubscriber
import cn.kt.baselib.view.BaseView
import org.jetbrains.anko.startActivityForResult

class FinishSubscriber(private val showToast    : Boolean,
                       private val baseView     : BaseView,
                       view : BaseView,
                       private val activity     : RegisterInfoActivity) : RespSubscriber<Any>(view) {
    override fun onSuccess(resp: Any?, msg: String?) {
        activity.startActivityForResult<FinishRegisterActivity>(2)
        // The result is set before finish() so that the screen that opened RegisterInfoActivity
        // receives RESULT_OK.
        activity.setResult(Activity.RESULT_OK)
        activity.finish()
    }

    override fun showToast(): Boolean {
        return showToast
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
