/*
 * Adapts CountryCode entries to an indexable list. IndexableAdapter asks separately for title
 * holders and content holders, and this adapter inflates its own layout for each kind and binds
 * text into it.
 */
package cn.torvotra.wydriver.ui.user.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import cn.torvotra.wydriver.R
import cn.torvotra.wydriver.models.CountryCode
import cn.kt.baselib.adapter.util.ViewHolder
import me.yokeyword.indexablerv.IndexableAdapter

/**
 * Indexed country-code list. Title rows show the index string and content rows show one
 * CountryCode each.
 */
class SelectCountryCodeAdapter(val context: Context) : IndexableAdapter<CountryCode>() {

    override fun onCreateTitleViewHolder(parent: ViewGroup?): RecyclerView.ViewHolder {
        // attachToRoot is false because RecyclerView attaches the view itself; parent only
        // supplies layout params.
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_title_list_country_code, parent, false))
    }

    /**
     * Content rows use their own layout, whose tv_content view later receives the name and code.
     */
    override fun onCreateContentViewHolder(parent: ViewGroup?): RecyclerView.ViewHolder {
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_list_country_code, parent, false))
    }

    /**
     * The cast holds because both create methods return ViewHolder. A null entity renders as "null
     * +null".
     */
    override fun onBindContentViewHolder(holder: RecyclerView.ViewHolder?, entity: CountryCode?) {
        (holder as ViewHolder).setText(R.id.tv_content, "${entity?.name} +${entity?.code}")
    }

    /**
     * The title text is the index string supplied by IndexableAdapter, and a null title is passed
     * to setText as is.
     */
    override fun onBindTitleViewHolder(holder: RecyclerView.ViewHolder?, indexTitle: String?) {
        (holder as ViewHolder).setText(R.id.tv_title, indexTitle)
    }
}
