/*
 * Shows three tappable text rows, for the camera, the gallery and cancel, and returns the chosen
 * image as a uri string. Picking uses GET_CONTENT with request code 1 and passes its uri through.
 * Taking a photo needs the CAMERA permission, which is requested with code 2, and the capture is
 * retried once the permission is granted. The capture intent returns a Bitmap, which is saved as a
 * JPEG in the cache directory and returned as a file uri. A cancelled or empty result leaves the
 * dialog open for another choice.
 */
package cn.kt.baselib.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import org.jetbrains.anko.dip
import java.io.File

/** Lets the user take a photo or pick one; returns RESULT_OK with the image uri under [uriKey]. */
class SelectPhotoDialog : AppCompatActivity() {
    companion object {
        const val uriKey = "uri"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // mapOf keeps insertion order, so the rows appear in this order.
        val items = mapOf<String, () -> Unit>("拍照" to this::takePhoto, "从相册选择" to this::pickPhoto, "取消" to this::finish)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            items.forEach { (label, action) ->
                addView(TextView(context).apply {
                    text = label
                    textSize = 16f
                    gravity = Gravity.CENTER
                    // dip converts dp to pixels for this screen's density.
                    setPadding(dip(60), dip(15), dip(60), dip(15))
                    setOnClickListener { action() }
                })
            }
        })
    }

    private fun pickPhoto() {
        startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 1)
    }

    private fun takePhoto() {
        // Request code 2 is shared by the permission request and the capture, which
        // onActivityResult reaches through its else branch.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
            startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE), 2)
        else
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 2)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked because only one permission is asked for. A denial does
        // nothing and the dialog stays open.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) takePhoto()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Returns without finishing, so the user can choose again.
        if (resultCode != RESULT_OK || data == null) return
        // Code 1 is the gallery, which hands back its uri directly. Any other code is treated as
        // the capture, whose "data" extra is a Bitmap written at quality 95 to the cache so it too
        // yields a uri. A null from either branch ends the method without a result.
        val uri = when (requestCode) {
            1 -> data.data
            else -> (data.extras?.get("data") as? Bitmap)?.let { bmp ->
                val file = File(cacheDir, "photo_${System.currentTimeMillis()}.jpg")
                file.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 95, it) }
                Uri.fromFile(file)
            }
        } ?: return
        // The uri travels as a string under the same "uri" key that CropImageActivity reads, ready
        // for Uri.parse.
        setResult(RESULT_OK, Intent().putExtra(uriKey, uri.toString()))
        finish()
    }
}
