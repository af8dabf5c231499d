/*
 * Reads typed values from a Gson JsonObject without throwing: each function returns defValue when
 * the key is absent, otherwise tries the matching Gson conversion, printing the stack trace and
 * returning defValue if it throws.
 */
package cn.kt.baselib.ext

import com.google.gson.JsonArray
import com.google.gson.JsonObject

/**
 * JsonObject 拓展
 */

fun JsonObject.optString(key: String, defValue: String = ""): String = if (has(key)) {
    try {
        val jsonElement = get(key)
        // A key holding JSON null passes has(), but converting that null element throws, so
        // defValue is returned; a number such as 5 comes back as "5".
        jsonElement.asString
    } catch (e: Exception) {
        e.printStackTrace()
        defValue
    }
} else {
    defValue
}

fun JsonObject.optInt(key: String, defValue: Int = 0): Int = if (has(key)) {
    try {
        val jsonElement = get(key)
        // A numeric string like "12" converts to 12, while "abc" throws and yields defValue.
        jsonElement.asInt
    } catch (e: Exception) {
        e.printStackTrace()
        defValue
    }
} else {
    defValue
}

fun JsonObject.optFloat(key: String, defValue: Float = 0f): Float = if (has(key)) {
    try {
        val jsonElement = get(key)
        jsonElement.asFloat
    } catch (e: Exception) {
        e.printStackTrace()
        defValue
    }
} else {
    defValue
}

fun JsonObject.optLong(key: String, defValue: Long = 0): Long = if (has(key)) {
    try {
        val jsonElement = get(key)
        jsonElement.asLong
    } catch (e: Exception) {
        e.printStackTrace()
        defValue
    }
} else {
    defValue
}

fun JsonObject.optBoolean(key: String, defValue: Boolean = false): Boolean = if (has(key)) {
    try {
        val jsonElement = get(key)
        // Non-boolean primitives are parsed from their text, so "yes" or 1 give false rather than
        // defValue.
        jsonElement.asBoolean
    } catch (e: Exception) {
        e.printStackTrace()
        defValue
    }
} else {
    defValue
}

fun JsonObject.optDouble(key: String, defValue: Double = 0.0): Double = if (has(key)) {
    try {
        val jsonElement = get(key)
        jsonElement.asDouble
    } catch (e: Exception) {
        e.printStackTrace()
        defValue
    }
} else {
    defValue
}

fun JsonObject.optJsonObj(key: String, defValue: JsonObject = JsonObject()): JsonObject = if (has(key)) {
    try {
        val jsonElement = get(key)
        // The stored child itself is returned, so edits reach the parent; an omitted defValue is a
        // fresh empty JsonObject per call.
        jsonElement.asJsonObject
    } catch (e: Exception) {
        e.printStackTrace()
        defValue
    }
} else {
    defValue
}

fun JsonObject.optJsonArray(key: String, defValue: JsonArray = JsonArray()): JsonArray = if (has(key)) {
    try {
        val jsonElement = get(key)
        jsonElement.asJsonArray
    } catch (e: Exception) {
        e.printStackTrace()
        defValue
    }
} else {
    defValue
}
