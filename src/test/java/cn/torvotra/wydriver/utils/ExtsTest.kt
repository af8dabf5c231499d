/*
 * Checks how a map becomes an HTTP request body. By default it is plain JSON. With signing on, it
 * is a JSON wrapper that holds the Base64 of that JSON and an MD5 sign over it plus the random key
 * stored in MMKV.
 */
package cn.torvotra.wydriver.utils

import cn.torvotra.wydriver.application.MApplication
import com.tencent.mmkv.MMKV
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.security.MessageDigest
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class ExtsTest {
    /**
     * Writes the body into an okio Buffer and reads it back, which gives the exact bytes a request
     * would send.
     */
    private fun text(map: Map<String, Any?>?) = Buffer().also { map.toRequestBody().writeTo(it) }.readUtf8()

    /**
     * Lowercase hex, two digits per byte, so it can be compared with the sign field.
     */
    private fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    @After
    fun signingOff() = MApplication.setEncryptEnabled(false)

    @Test
    fun plainBodyIsTheMapAsJson() {
        val body = mapOf("orderId" to "7", "current" to 2).toRequestBody()
        assertEquals("application/json; charset=utf-8", body.contentType().toString())
        val json = JSONObject(text(mapOf("orderId" to "7", "current" to 2)))
        assertEquals("7", json.getString("orderId"))
        // Numbers stay JSON numbers and are not turned into strings.
        assertEquals(2, json.getInt("current"))
    }

    @Test
    fun signedBodyWrapsBase64JsonWithMd5OfObjectAndRandomKey() {
        MApplication.setEncryptEnabled(true)
        MMKV.defaultMMKV().encode("random_key", "k9")
        val json = JSONObject(text(mapOf("phone" to "13800000001", "areaNo" to "86")))
        assertEquals(setOf("object", "sign"), json.keys().asSequence().toSet())
        val obj = json.getString("object")
        val inner = JSONObject(String(Base64.getDecoder().decode(obj)))
        assertEquals("13800000001", inner.getString("phone"))
        assertEquals("86", inner.getString("areaNo"))
        // The sign is the MD5 of the Base64 text itself, not of the decoded JSON, with the key
        // appended.
        assertEquals(md5(obj + "k9"), json.getString("sign"))
        // A null map still gives a body, and its object decodes to {}.
        val empty = JSONObject(text(null)).getString("object")
        assertEquals("{}", String(Base64.getDecoder().decode(empty)))
    }
}
