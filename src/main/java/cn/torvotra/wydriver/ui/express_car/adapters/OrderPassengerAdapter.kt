package cn.torvotra.wydriver.ui.express_car.adapters

import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.widget.TextView
import cn.torvotra.wydriver.R
import cn.torvotra.wydriver.models.Passenger
import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import com.facebook.drawee.view.SimpleDraweeView

/**
 * 类描述：订单乘客网格
 */
class OrderPassengerAdapter(
        mData: ArrayList<Passenger>
) : HFRecyclerAdapter<Passenger>(mData, R.layout.item_grid_passenger) {

    override fun onBind(holder: ViewHolder, position: Int, data: Passenger) {
        holder.findView<SimpleDraweeView>(R.id.headView).run {
            if (data.isSelected) {
                // The changed params are set back so the hierarchy redraws the border. If
                // roundingParams is null, the safe call leaves the border as it is.
                hierarchy.roundingParams = hierarchy.roundingParams?.setBorderColor(
                        ContextCompat.getColor(this@OrderPassengerAdapter.context, R.color.color_9d8))
            } else {
                // A transparent border leaves an unselected avatar with no visible border.
                hierarchy.roundingParams = hierarchy.roundingParams?.setBorderColor(Color.TRANSPARENT)
            }
            setImageURI(data.avatar)
            // Avatar and name both mirror the selection flag, so selector drawables follow it.
            isSelected = data.isSelected
        }
        holder.findView<TextView>(R.id.tv_name).run {
            text = data.nickName
            isSelected = data.isSelected
        }
    }


}
