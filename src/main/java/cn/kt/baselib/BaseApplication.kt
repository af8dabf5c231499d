/*
 * An application base whose overridable exception hook logs any throwable as an error.
 */
package cn.kt.baselib

import android.app.Application
import android.util.Log

open class BaseApplication : Application() {
    open fun handleException(e: Throwable) {
        Log.e("BaseApplication", e.message, e)
    }
}
