/*
 * Loads bitmaps from a Uri and prepares them for face detection by cropping them to valid sizes
 * and packing their pixels as BGR bytes.
 */
package cn.torvotra.wydriver.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

object ImageUtils {

    fun uriToBitmap(uri: Uri, ctx: Context): Bitmap? =
        ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }

    /**
     * 人脸检测要求宽为 4 的倍数、高为 2 的倍数
     */
    fun prepareBitmap(bitmap: Bitmap): Bitmap? {
        // Clearing the low bits rounds down, so a 641x481 bitmap becomes a 640x480 crop from the
        // top-left, and a width under 4 or a height under 2 gives null.
        val w = bitmap.width and 3.inv()
        val h = bitmap.height and 1.inv()
        return when {
            w == 0 || h == 0 -> null
            w == bitmap.width && h == bitmap.height -> bitmap
            else -> Bitmap.createBitmap(bitmap, 0, 0, w, h)
        }
    }

    /**
     * 转为 BGR24 字节
     */
    fun toBytes(bitmap: Bitmap): ByteArray? {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val bytes = ByteArray(pixels.size * 3)
        pixels.forEachIndexed { i, p ->
            bytes[i * 3] = p.toByte()
            bytes[i * 3 + 1] = (p shr 8).toByte()
            bytes[i * 3 + 2] = (p shr 16).toByte()
        }
        return bytes
    }
}
