/*
 * Fills MainActivity's vehicle and earnings views from a JSON response. It first pushes the
 * returned workState into the activity and refreshes the state view. It then writes the plate, the
 * car description, the order counts and the incomes into TextViews found by id. Amounts above 1000
 * are shown scaled by a thousand with a "k" suffix. Counts are refreshed whether or not data
 * arrived.
 */
package cn.torvotra.wydriver.ui

import android.widget.TextView
import cn.torvotra.wydriver.R
import cn.torvotra.wydriver.endpoint.RespSubscriber
import cn.kt.baselib.view.BaseView
import cn.kt.baselib.utils.formatNumber
import cn.kt.baselib.utils.optDouble
import cn.kt.baselib.utils.optInt
import cn.kt.baselib.utils.optString
import com.google.gson.JsonObject

class VehicleInfoSubscriber(
    private val showToastFlag: Boolean,
    private val view: BaseView,
    baseView: BaseView,
    private val activity: MainActivity
) : RespSubscriber<JsonObject>(baseView) {
    /**
     * 是否自动显示toast
     */
    override fun showToast(): Boolean = showToastFlag

    override fun onSuccess(data: JsonObject?, msg: String?) {
        if (data != null) {
            // 品牌
            val brand = data.optString("brand")
            // 车型
            val model = data.optString("model")
            val monthOrderCount = data.optString("monthOrderCount")
            val monthOrderMoney = data.optDouble("monthOrderMoney")
            // 今日接单量
            val todayOrderCount = data.optString("todayOrderCount")
            // 今日接单金额
            val todayOrderMoney = data.optDouble("todayOrderMoney")
            // 车辆颜色
            val vehicleColor = data.optString("vehicleColor")
            // 车牌号
            val vehicleNo = data.optString("vehicleNo")

            // workState must be assigned before refreshWorkStateView, which reads it from the
            // activity.
            activity.workState = data.optInt("workState")
            activity.refreshWorkStateView()

            activity.findViewById<TextView>(R.id.tv_car_number).text = vehicleNo
            // Brand and model are joined with no space between them, then a space separates the
            // colour.
            activity.findViewById<TextView>(R.id.tv_car_info).text = "$brand$model $vehicleColor"

            activity.findViewById<TextView>(R.id.tv_day_count).text = todayOrderCount
            activity.findViewById<TextView>(R.id.tv_month_count).text = monthOrderCount

            // 显示，大于千的的有k标识
            val dayIncome = if (todayOrderMoney > 1000) {
                "${formatNumber(todayOrderMoney / 1000.0)}k"
            } else {
                // The comparison is strict, so exactly 1000 lands here unscaled. By contrast, 2500
                // takes the other branch: it becomes formatNumber(2.5) followed by "k".
                formatNumber(todayOrderMoney)
            }
            activity.findViewById<TextView>(R.id.tv_day_income).text = dayIncome

            // This uses the same threshold and scaling as the daily income. For example, 1500
            // becomes formatNumber(1.5) followed by "k".
            val monthIncome = if (monthOrderMoney > 1000) {
                "${formatNumber(monthOrderMoney / 1000.0)}k"
            } else {
                formatNumber(monthOrderMoney)
            }
            activity.findViewById<TextView>(R.id.tv_money_income).text = monthIncome
        }
        // This sits outside the null check, so the counts refresh even when the response body is
        // null.
        activity.refreshCounts()
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
