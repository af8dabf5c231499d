/*
 * Binds review rows: optional text, the review date, a star rating, and tag chips from a
 * pipe-separated template string. Each row's tag list gets a Flexbox layout manager once, when its
 * holder is created, and onBind gives it a new EvaluateTagAdapter on every bind.
 */
package cn.torvotra.wydriver.ui.user.adapter

import android.content.res.ColorStateList
import android.os.Build
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import android.widget.RatingBar
import android.widget.TextView
import cn.torvotra.wydriver.R
import cn.torvotra.wydriver.models.Evaluate
import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.ext.DateUtils
import cn.kt.baselib.ext.ViewUtils
import com.google.android.flexbox.FlexboxLayoutManager

class EvaluateAdapter(mData: ArrayList<Evaluate>) : HFRecyclerAdapter<Evaluate>(mData, R.layout.item_list_evaluate) {


    override fun onBind(holder: ViewHolder, position: Int, data: Evaluate) {
        // The text is hidden when detail is null or empty, and the last check in onBind may show
        // it again.
        holder.findView<TextView>(R.id.tv_content).run {
            if (data.detail.isNullOrEmpty()) {
                ViewUtils.gone(this)
            } else {
                text = data.detail
                ViewUtils.visible(this)
            }
        }
        // createTime is parsed, then reformatted to date only, as yyyy-MM-dd. A null createTime
        // passes null to setText.
        holder.setText(R.id.tv_time, data.createTime?.run { DateUtils.format(DateUtils.parse(this), "yyyy-MM-dd") })

        holder.findView<RatingBar>(R.id.rb_score).run {
            // A null score shows zero stars.
            rating = data.serviceScore?.toFloat() ?: 0f
            // Tint lists need API 21, so older devices keep the default star colors.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                progressTintList = ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.color_fac))
                secondaryProgressTintList = ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.color_fac))
            }
        }

        val strings = ArrayList<String>()
        if (!data.templateContent.isNullOrEmpty()) {
            // For example, "clean|on time" gives two tags.
            data.templateContent?.split("|")?.run {
                if (!isNullOrEmpty())
                    strings.addAll(this)
            }
        }

        val mRecyclerView = holder.findView<RecyclerView>(R.id.mRecyclerView).apply {
            adapter = EvaluateTagAdapter(strings)
        }
        if (strings.isEmpty()) {
            // With no tags the list is gone and takes no space.
            ViewUtils.gone(mRecyclerView)
        } else {
            ViewUtils.visible(mRecyclerView)
        }

        val tvContent = holder.findView<TextView>(R.id.tv_content)
        // With neither text nor tags, the content view is shown again with empty text, so the row
        // keeps a blank content line.
        if (data.detail.isNullOrEmpty() && data.templateContent.isNullOrEmpty()) {
            tvContent.text = ""
            ViewUtils.visible(tvContent)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val viewHolder = super.onCreateViewHolder(parent, viewType)
        // Only holders of typeNormal get the Flexbox setup. Nested scrolling is off so the inner
        // tag list does not scroll apart from the outer list.
        if (viewType == typeNormal) {
            val layoutManager = FlexboxLayoutManager(getContext())
            viewHolder.findView<RecyclerView>(R.id.mRecyclerView).run {
                setHasFixedSize(true)
                isNestedScrollingEnabled = false
                setLayoutManager(layoutManager)
            }
        }
        return viewHolder
    }

}
