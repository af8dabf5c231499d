/*
 * Gives activities one reused progress dialog behind the BaseView contract. Request callbacks end
 * in onRequestFinish, which dismisses it, and onDestroy dismisses it too so it does not outlive
 * the window.
 */
package cn.kt.baselib.activity

import android.app.Activity
import android.app.ProgressDialog
import android.support.v7.app.AppCompatActivity
import cn.kt.baselib.view.BaseView

open class BaseActivity : AppCompatActivity(), BaseView {
    private var loadingDialog: ProgressDialog? = null

    override fun showDialog(msg: String, cancelable: Boolean, canCancel: Boolean, hideTab: Boolean) {
        // Created on first use and kept, so later calls only update the message and cancel flags.
        val dialog = loadingDialog ?: ProgressDialog(this).also { loadingDialog = it }
        dialog.setMessage(msg)
        dialog.setCancelable(cancelable)
        dialog.setCanceledOnTouchOutside(canCancel)
        // Skipped while already showing, and once the activity is finishing, so nothing is shown
        // over a window that is going away.
        if (!dialog.isShowing && !isFinishing) dialog.show()
    }

    override fun dismissDialog() {
        loadingDialog?.dismiss()
    }

    override fun onRequestFinish() {
        dismissDialog()
    }

    fun showLoading(cancelable: Boolean = true) = showDialog(cancelable = cancelable)

    fun showProgress() = showDialog()

    override fun onDestroy() {
        dismissDialog()
        super.onDestroy()
    }
}

/**
 * Works on any activity and does nothing unless it implements BaseView. For a BaseActivity
 * receiver, the member showLoading above is chosen instead, with the same effect.
 */
fun Activity.showLoading(cancelable: Boolean = true) {
    (this as? BaseView)?.showDialog(cancelable = cancelable)
}
