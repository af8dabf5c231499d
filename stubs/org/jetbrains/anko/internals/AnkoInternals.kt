// Stand-in for Anko's org.jetbrains.anko.internals.AnkoInternals (not served): intents and bundles from key/value pairs.
package org.jetbrains.anko.internals

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import java.io.Serializable

object AnkoInternals {
    @JvmStatic
    fun <T> createIntent(ctx: Context, clazz: Class<out T>, params: Array<out Pair<String, Any?>>): Intent =
        Intent(ctx, clazz).also { if (params.isNotEmpty()) it.putExtras(toBundle(params)) }

    @JvmStatic
    fun internalStartActivity(ctx: Context, activity: Class<out Activity>, params: Array<out Pair<String, Any?>>) =
        ctx.startActivity(createIntent(ctx, activity, params))

    @JvmStatic
    fun internalStartActivityForResult(act: Activity, activity: Class<out Activity>, requestCode: Int,
                                       params: Array<out Pair<String, Any?>>) =
        act.startActivityForResult(createIntent(act, activity, params), requestCode)

    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun toBundle(params: Array<out Pair<String, Any?>>): Bundle = Bundle().apply {
        for ((k, v) in params) when (v) {
            null -> putSerializable(k, null)
            is Int -> putInt(k, v)
            is Long -> putLong(k, v)
            is Boolean -> putBoolean(k, v)
            is Float -> putFloat(k, v)
            is Double -> putDouble(k, v)
            is Short -> putShort(k, v)
            is Byte -> putByte(k, v)
            is Char -> putChar(k, v)
            is String -> putString(k, v)
            is CharSequence -> putCharSequence(k, v)
            is Bundle -> putBundle(k, v)
            is Parcelable -> putParcelable(k, v)
            is Array<*> -> when {
                // Arrays of any other element type, CharSequence arrays among them, are stored as
                // Serializable here. Anko's intent filling stores CharSequence arrays as they are
                // and throws for any other array.
                v.isArrayOf<String>() -> putStringArray(k, v as Array<String>)
                v.isArrayOf<Parcelable>() -> putParcelableArray(k, v as Array<Parcelable>)
                else -> putSerializable(k, v)
            }
            is IntArray -> putIntArray(k, v)
            is LongArray -> putLongArray(k, v)
            is BooleanArray -> putBooleanArray(k, v)
            is FloatArray -> putFloatArray(k, v)
            is DoubleArray -> putDoubleArray(k, v)
            is Serializable -> putSerializable(k, v)
            else -> throw IllegalArgumentException("Extra \"$k\" has wrong type ${v.javaClass.name}")
        }
    }
}
