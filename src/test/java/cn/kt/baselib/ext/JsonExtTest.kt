/*
 * Checks the Gson JsonObject opt* helpers: present values convert across types, and a missing key,
 * a JSON null or an unconvertible value yields the default.
 */
package cn.kt.baselib.ext

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class JsonExtTest {
    private val json = JsonParser.parseString(
        """{"s":"x","n":12,"d":"2.5","b":true,"nul":null,"word":"abc","o":{"k":1},"a":[1,2]}"""
    ).asJsonObject

    @Test
    fun presentValuesConvert() {
        assertEquals("x", json.optString("s"))
        // Numbers read as strings, and numeric strings read as numbers, so "2.5" reads as 2.5.
        assertEquals("12", json.optString("n"))
        assertEquals(12, json.optInt("n"))
        assertEquals(12L, json.optLong("n"))
        assertEquals(2.5, json.optDouble("d"), 0.0)
        assertEquals(2.5f, json.optFloat("d"), 0f)
        assertEquals(true, json.optBoolean("b"))
        assertEquals(2, json.optJsonArray("a").size())
        json.optJsonObj("o").addProperty("added", 1)
        // optJsonObj returns the live child object, so changes made through it show in json.
        assertEquals(1, json.getAsJsonObject("o").get("added").asInt)
    }

    @Test
    fun missingNullAndWrongTypesGiveTheDefault() {
        assertEquals("d", json.optString("none", "d"))
        assertEquals("d", json.optString("nul", "d"))
        assertEquals(-1, json.optInt("word", -1))
        assertEquals(7L, json.optLong("nul", 7))
        // Without an explicit default, numbers fall back to 0 and booleans to false.
        assertEquals(0.0, json.optDouble("o"), 0.0)
        assertEquals(false, json.optBoolean("a"))
        val def = JsonObject()
        // A supplied default comes back as the same instance, and optJsonArray on an object gives
        // an empty array.
        assertSame(def, json.optJsonObj("s", def))
        assertEquals(0, json.optJsonArray("o").size())
    }
}
