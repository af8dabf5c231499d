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
    fun prepareBitmap(b: Bitmap): Bitmap? {
        val w = b.width and 3.inv()
        val h = b.height and 1.inv()
        return when {
            w == 0 || h == 0 -> null
            w == b.width && h == b.height -> b
            else -> Bitmap.createBitmap(b, 0, 0, w, h)
        }
    }

    /**
     * 转为 BGR24 字节
     */
    fun toBytes(b: Bitmap): ByteArray? {
        val pixels = IntArray(b.width * b.height)
        b.getPixels(pixels, 0, b.width, 0, 0, b.width, b.height)
        val bytes = ByteArray(pixels.size * 3)
        pixels.forEachIndexed { i, p ->
            bytes[i * 3] = p.toByte()
            bytes[i * 3 + 1] = (p shr 8).toByte()
            bytes[i * 3 + 2] = (p shr 16).toByte()
        }
        return bytes
    }
}
