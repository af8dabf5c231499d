// Stand-in for MultiImageSelector (me.nereo.multi_image_selector, not served): lists the device's images, returns the picked paths.
package me.nereo.multi_image_selector

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import java.io.File

class MultiImageSelectorActivity : Activity() {
    private val images = ArrayList<String>()
    private val selected = ArrayList<String>()
    private val done by lazy { Button(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "选择图片"
        // Images are found once, on creation. There is no camera item and no preselected list,
        // both of which the library offers through intent extras.
        images.addAll(findImages())
        val adapter = object : BaseAdapter() {
            override fun getCount() = images.size
            override fun getItem(position: Int) = images[position]
            override fun getItemId(position: Int) = position.toLong()
            override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View =
                ((convertView as? CheckBox) ?: CheckBox(this@MultiImageSelectorActivity).apply {
                    isClickable = false
                    isFocusable = false
                    setPadding(24, 32, 24, 32)
                }).apply {
                    text = File(images[position]).name
                    isChecked = images[position] in selected
                }
        }
        val list = ListView(this)
        list.adapter = adapter
        list.setOnItemClickListener { _, _, position, _ ->
            val path = images[position]
            when {
                selected.remove(path) -> Unit
                selected.size < maxCount -> selected.add(path)
                else -> Toast.makeText(this, "最多选择${maxCount}张图片", Toast.LENGTH_SHORT).show()
            }
            adapter.notifyDataSetChanged()
            updateDone()
        }
        done.setOnClickListener {
            setResult(RESULT_OK, Intent().putStringArrayListExtra(EXTRA_RESULT, ArrayList(selected)))
            finish()
        }
        updateDone()
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(done)
            if (images.isEmpty()) addView(TextView(context).apply { text = "没有找到图片"; setPadding(24, 32, 24, 32) })
            addView(list, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        })
    }

    private fun updateDone() {
        done.text = "完成(${selected.size}/$maxCount)"
        done.isEnabled = selected.isNotEmpty()
    }

    private fun findImages(): List<String> {
        val paths = LinkedHashSet<String>()
        try {
            contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Images.Media.DATA),
                null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")?.use { c ->
                while (c.moveToNext()) c.getString(0)?.takeIf { File(it).isFile }?.let { paths.add(it) }
            }
        } catch (e: SecurityException) {
        }
        listOfNotNull(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
            getExternalFilesDir(Environment.DIRECTORY_PICTURES)).forEach { dir ->
            dir.walkTopDown().filter { it.isFile && it.extension.lowercase() in IMAGE_TYPES }
                .sortedByDescending { it.lastModified() }.forEach { paths.add(it.absolutePath) }
        }
        return paths.toList()
    }

    companion object {
        const val EXTRA_RESULT = "select_result"
        /**
         * Fixed at 9, whereas the library reads the limit from the starting intent's
         * max_select_count extra, defaulting to 9. This activity reads no intent extras.
         */
        private const val maxCount = 9
        private val IMAGE_TYPES = setOf("jpg", "jpeg", "png", "gif", "webp", "bmp")
    }
}
