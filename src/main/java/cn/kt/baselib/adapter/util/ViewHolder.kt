/*
 * Wraps a list row view and finds its children by id, caching each found child in a sparse array
 * stored as the root view's tag so the setters reuse earlier lookups.
 */
package cn.kt.baselib.adapter.util

import android.support.annotation.IdRes
import android.support.v7.widget.RecyclerView
import android.util.SparseArray
import android.view.View
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView

class ViewHolder(private val rootView: View) : RecyclerView.ViewHolder(rootView) {

    /**
     * The root view's tag must hold nothing else, since any non-null tag is cast to the cache; the
     * result is cast unchecked, so a wrong T fails where it is used.
     */
    fun <T : View> findView(id: Int): T {
        val views: SparseArray<View>
        if (rootView.getTag() == null) {
            views = SparseArray()
            rootView.setTag(views)
        } else {
            views = rootView.getTag() as SparseArray<View>
        }
        var childView: View? = views.get(id)
        if (childView == null) {
            childView = rootView.findViewById(id)
            views.put(id, childView)
        }
        return childView as T
    }

    /**
     * Ids whose view is not a TextView are ignored.
     */
    fun setText(id: Int, sequence: CharSequence?) {
        if (findView<View>(id) is TextView) {
            (findView<View>(id) as TextView).text = sequence
        }
    }

    fun setTextWithType(id: Int, sequence: CharSequence?, type: TextView.BufferType?) {
        if (findView<View>(id) is TextView) {
            (findView<View>(id) as TextView).setText(sequence, type)
        }
    }

    fun setImageUri(@IdRes id: Int, url: String?) {
        val view = findView<View>(id)
        if (view is SimpleDraweeView) {
            view.setImageURI(url)
        }
    }

    fun setClickListener(@IdRes id: Int, listener: View.OnClickListener) {
        findView<View>(id).setOnClickListener(listener)
    }
}
