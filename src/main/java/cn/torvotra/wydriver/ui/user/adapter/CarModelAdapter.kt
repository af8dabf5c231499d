/*
 * Binds each CarModel's modelName into one list row.
 */
package cn.torvotra.wydriver.ui.user.adapter

import android.view.View
import cn.torvotra.wydriver.R
import cn.torvotra.wydriver.models.CarModel
import cn.kt.baselib.adapter.BaseRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder

/** 车型列表 */
class CarModelAdapter(mData: ArrayList<CarModel>) : BaseRecyclerAdapter<CarModel>(mData, R.layout.item_list_car_model) {
    override fun onBind(holder: ViewHolder, position: Int, data: CarModel) {
        holder.setText(R.id.tv_name, data.modelName)
    }

    /**
     * Wraps the base item-click listener, so callers pass a plain Kotlin lambda that takes the
     * clicked view and position.
     */
    fun setOnItemClick(l: (View?, Int) -> Unit) = setOnItemClickListener { view, position -> l(view, position) }
}
