/*
 * Implemented by activities and fragments, so request code can show and dismiss loading without
 * knowing which host it has.
 */
package cn.kt.baselib.view

/** The loading-dialog contract that request subscribers call back on. */
interface BaseView {
    fun showDialog(msg: String = "加载中...", cancelable: Boolean = true, canCancel: Boolean = cancelable, hideTab: Boolean = true)

    fun dismissDialog()

    fun onRequestFinish() = dismissDialog()
}
