/*
 * Binds car brand rows for a single-choice list and draws the selected row's name in the accent
 * color. The selection lives in lastSelectPosition: full binds in onBind read it, while Boolean
 * payloads sent through notifyItemChanged update it and recolor only that row.
 */
package cn.torvotra.wydriver.ui.user.adapter

import android.support.v4.content.ContextCompat
import android.widget.TextView
import cn.torvotra.wydriver.R
import cn.torvotra.wydriver.models.CarBrand
import cn.kt.baselib.adapter.BaseRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder

class CarBrandAdapter(mData: ArrayList<CarBrand>) : BaseRecyclerAdapter<CarBrand>(mData, R.layout.item_list_car_brand) {

    /**
     * -1 means no row is selected.
     */
    private var lastSelectPosition = -1

    /**
     * 适用于单选列表
     * */
    override fun onBindViewHolder(holder: ViewHolder, position: Int, payloads: MutableList<Any>) {
        super.onBindViewHolder(holder, position, payloads)
        if (payloads.isNotEmpty()) {
            val payload = payloads[0]
            if (payload is Boolean) {
                // true marks this position as selected and false clears it. Example: with row 3
                // selected, cancelSelect sends false to row 3, which resets the field to -1 and
                // the name to color_33.
                lastSelectPosition = if (payload) position else -1
                holder.findView<TextView>(R.id.tv_name).setTextColor(ContextCompat.getColor(getContext(), if (payload) R.color.colorAccent else R.color.color_33))
            }
        }
    }

    override fun onBind(holder: ViewHolder, position: Int, data: CarBrand) {
        holder.setImageUri(R.id.sdv_icon, data.icon)
        holder.setText(R.id.tv_name, data.name)
        holder.findView<TextView>(R.id.tv_name).setTextColor(ContextCompat.getColor(getContext(), if (position == lastSelectPosition) R.color.colorAccent else R.color.color_33))
    }

    fun setCarBrandBeans(carBrandBeans: List<CarBrand>) {
        getData().clear()
        getData().addAll(carBrandBeans)
        notifyDataSetChanged()
    }

    fun cancelSelect() {
        if (lastSelectPosition == -1) return
        notifyItemChanged(lastSelectPosition, false)
    }
}
