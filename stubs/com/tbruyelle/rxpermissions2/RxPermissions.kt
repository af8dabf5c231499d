// Stand-in for RxPermissions (com.tbruyelle.rxpermissions2, not served): asks for runtime permissions, emits whether all are granted.
package com.tbruyelle.rxpermissions2

import android.content.pm.PackageManager
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v4.content.ContextCompat
import io.reactivex.Observable
import io.reactivex.subjects.ReplaySubject

class RxPermissions(private val activity: FragmentActivity) {
    private val holder: PermissionHolder = activity.supportFragmentManager.let { fm ->
        fm.findFragmentByTag(TAG) as? PermissionHolder
            ?: PermissionHolder().also { fm.beginTransaction().add(it, TAG).commitNowAllowingStateLoss() }
    }

    constructor(fragment: Fragment) : this(fragment.requireActivity())

    private fun granted(p: String) = ContextCompat.checkSelfPermission(activity, p) == PackageManager.PERMISSION_GRANTED

    fun request(vararg permissions: String): Observable<Boolean> = Observable.defer {
        val missing = permissions.filterNot { granted(it) }
        if (missing.isEmpty()) Observable.just(true)
        else holder.ask(activity, missing.toTypedArray()).map { permissions.all { p -> granted(p) } }
    }

    class PermissionHolder : Fragment() {
        private val pending = HashMap<Int, ReplaySubject<Boolean>>()
        private var nextCode = 1

        @Synchronized
        fun ask(activity: FragmentActivity, permissions: Array<String>): Observable<Boolean> {
            val subject = ReplaySubject.create<Boolean>()
            val code = nextCode++
            pending[code] = subject
            activity.runOnUiThread { requestPermissions(permissions, code) }
            return subject
        }

        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
            synchronized(this) { pending.remove(requestCode) }?.run {
                onNext(true)
                onComplete()
            }
        }
    }

    companion object {
        private const val TAG = "RxPermissions"
    }
}
