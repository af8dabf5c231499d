/*
 * Runs the crop off the main thread behind a non-cancelable dialog. It then either returns the
 * saved file path or shows a toast and finishes without a result. The crop reads the bounds first
 * and picks a power-of-two sample size before decoding. It cuts the centred square, shrinks it to
 * the requested side if it is larger, and writes it as a JPEG to the cache directory.
 */
package cn.kt.baselib.activity

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.autoDispose
import io.reactivex.Flowable
import java.io.File

/**
 * Crops the image at extra "uri" to its centre square, scales it to extra "size" pixels and returns
 * the JPEG's file path as "data".
 */
class CropImageActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showDialog("图片处理中...", false)
        val uri = Uri.parse(intent.getStringExtra("uri") ?: "")
        val size = intent.getIntExtra("size", 800)
        Flowable.fromCallable { crop(uri, size) }
            .applySchedulers()
            .subscribe({
                setResult(RESULT_OK, Intent().putExtra("data", it))
                finish()
            }, {
                Toast.makeText(this, "图片处理失败", Toast.LENGTH_SHORT).show()
                finish()
            }).autoDispose(this)
    }

    private fun crop(uri: Uri, size: Int): String {
        // Bounds-only pass: fills outWidth and outHeight without allocating pixels.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it, null, opts) }
        var sample = 1
        // Doubles the sample while the halved short side still reaches size. For example, with a
        // short side of 3000 and size 800, 3000/2=1500 passes and 3000/4=750 stops, so sample 2
        // decodes the image at 1500.
        while (Math.min(opts.outWidth, opts.outHeight) / (sample * 2) >= size) sample *= 2
        val src = contentResolver.openInputStream(uri).use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: throw IllegalArgumentException("decode failed")
        // The short side after sampling. The square is centred by splitting the surplus evenly, so
        // 1500x2000 gives a y offset of (2000-1500)/2=250.
        val side = Math.min(src.width, src.height)
        val square = Bitmap.createBitmap(src, (src.width - side) / 2, (src.height - side) / 2, side, side)
        // Only downscales: a square already at or below size is saved as it is.
        val out = if (side > size) Bitmap.createScaledBitmap(square, size, size, true) else square
        // The timestamped name keeps successive crops from overwriting each other.
        val file = File(cacheDir, "crop_${System.currentTimeMillis()}.jpg")
        file.outputStream().use { out.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return file.absolutePath
    }
}
