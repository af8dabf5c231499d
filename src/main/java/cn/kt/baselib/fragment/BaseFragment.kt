/*
 * Checks from both setUserVisibleHint and onResume because either may come last. In a pager the
 * hint can arrive before the view exists, and outside one only onResume follows view creation. The
 * flag makes the hook run once per instance. Dialog calls go to the host activity when it is a
 * BaseView and are dropped otherwise.
 */
package cn.kt.baselib.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cn.kt.baselib.view.BaseView

/** Inflates [contentViewId]; calls [onFirstVisibleToUser] once, when first both shown and visible. */
abstract class BaseFragment : Fragment(), BaseView {
    private var firstVisibleDone = false

    abstract fun contentViewId(): Int

    open fun onFirstVisibleToUser() {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(contentViewId(), container, false)

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        checkFirstVisible()
    }

    override fun onResume() {
        super.onResume()
        checkFirstVisible()
    }

    private fun checkFirstVisible() {
        // view != null keeps the hook from running before onCreateView. userVisibleHint defaults
        // to true, so outside a pager the first onResume triggers it.
        if (!firstVisibleDone && userVisibleHint && view != null) {
            firstVisibleDone = true
            onFirstVisibleToUser()
        }
    }

    override fun showDialog(msg: String, cancelable: Boolean, canCancel: Boolean, hideTab: Boolean) {
        (activity as? BaseView)?.showDialog(msg, cancelable, canCancel, hideTab)
    }

    override fun dismissDialog() {
        (activity as? BaseView)?.dismissDialog()
    }
}
