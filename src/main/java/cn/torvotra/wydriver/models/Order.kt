/*
 * Holds one ride order as deserialized data: pickup and drop-off points, contact details, fare
 * breakdown and a numeric state. Its methods turn stored values into display text. parseTime
 * labels the riding time relative to the current day, stateStr maps the state code to a status
 * label, and name picks a service label from a value kept in MMKV.
 */
package cn.torvotra.wydriver.models

import cn.torvotra.wydriver.ui.common.ServiceModule
import cn.kt.baselib.ext.DateUtils
import com.google.gson.annotations.SerializedName
import com.tencent.mmkv.MMKV
import java.io.Serializable
import java.util.Calendar

/**
 * Only id is a constructor property, so equals, hashCode and copy use it alone. Two orders with
 * the same id compare equal whatever their other fields hold.
 */
data class Order(
        @SerializedName("id")
        val id: String? = ""
) : ServiceModule, Serializable {
    /**
     * Declared in the body, so it plays no part in equality, and copy resets it to false.
     */
    var isSelected: Boolean = false

    // 优惠金额
    val couponMoney: Double? = 0.0

    // 取消费用
    val cancelMoney: Double? = 0.0

    // 订单创建时间
    val createTime: String? = ""

    // 订单ID
    val orderId: String? = ""

    // 上车地址
    var depAddress: String? = ""

    // 上车点纬度
    var depLat: Double? = 0.0

    // 上车点经度
    var depLon: Double? = 0.0

    // 下车地址
    var destAddress: String? = ""

    // 终点纬度
    var destLat: Double? = 0.0

    // 终点经度
    var destLon: Double? = 0.0

    val isDepPoint: Int? = 0

    val isDestPoint: Int? = 0

    // 是否已评价
    val isEvaluate: Int? = 0

    // 联系人名字
    val linkman: String? = ""

    // 联系人电话
    val linkphone: String? = ""

    // 行程结束时间
    val endTravelTime: String? = ""

    // 金额
    var money: Double? = 0.0

    // 司机ID
    val driverId: String? = ""

    // 用户ID
    var userId: String? = ""

    // 环信账户ID
    var easemobId: String? = ""

    // 昵称
    val nickName: String? = ""

    // 性别
    val gender: String? = ""

    // 隐私电话
    var secretPhone: String? = ""

    // 手机号
    val phone: String? = ""

    // 头像
    var avatar: String? = ""

    // 订单号
    var orderNo: String? = ""

    // 备注
    val mark: String? = ""

    // 支付金额
    val payMoney: Double? = 0.0

    // 支付类型
    val payType: Int? = 0

    var ridingNum: String? = ""

    // 乘车时间（yyyy-MM-dd HH:mm）
    var ridingTime: String? = ""

    var waitTimeDriver: String? = ""

    val ridingTimeLate: String? = ""

    // 服务名称
    val serviceName: String? = ""

    // 服务线路ID
    val serviceLineId: String? = ""

    // 服务类型ID
    val serviceTypeId: String? = ""

    val orderCount: String? = ""

    // 里程公里数
    val orderKm: Double? = 0.0
    // 起步价
    val startFee: Double? = 0.0
    // 里程费
    val orderFee: Double? = 0.0
    // 远途费
    val orderLongFee: Double? = 0.0
    // 远途里程
    val orderLongKm: Double? = 0.0
    // 夜间里程费
    val orderNightKmFee: Double? = 0.0
    // 夜间时长费
    val orderNightTimeFee: Double? = 0.0
    // 时长费
    val orderTimeFee: Double? = 0.0
    // 时长分钟
    val orderTimeMin: String? = "0"

    // 等待费用
    val orderWaitFee: Double? = 0.0

    // 等待时长分钟
    val orderWaitMin: String? = "0"

    // 取消原因
    val reason: String? = ""

    // 取消原因补充说明
    val reasonMark: String? = ""

    // 订单状态，显示文字见 stateStr()
    var state: Int? = 0

    /**
     * 标识是否为预约行程
     */
    var isAppointmentOrder: Int? = 0

    /**
     * 将乘车时间（格式：yyyy-MM-dd HH:mm）格式化为今天/明天/后天+日期，其他日期显示完整时间
     */
    fun parseTime(): String {
        val date = DateUtils.toMillis(ridingTime, "yyyy-MM-dd HH:mm")
        val cal = Calendar.getInstance()
        val today = cal.timeInMillis
        val day = cal.get(Calendar.DAY_OF_MONTH)
        // Calendar is lenient by default, so a day past month end rolls over. On the last day of a
        // 31-day month, day 32 becomes the 1st of the next month, and the add below gives the 2nd.
        cal.set(Calendar.DAY_OF_MONTH, day + 1)
        val tomorrow = cal.timeInMillis
        cal.add(Calendar.DAY_OF_MONTH, 1)
        val theDayAfterTomorrow = cal.timeInMillis
        // Only calendar days are compared, so the time of day of either value does not affect the
        // label.
        val checkDay = DateUtils.format(date, "yyyy-MM-dd")
        // Rides before today or later than the day after tomorrow fall to the else branch and show
        // the full date with no label.
        return when {
            checkDay == DateUtils.format(today, "yyyy-MM-dd") -> {
                "今天 " + DateUtils.format(date, "MM月dd日 HH:mm")
            }
            checkDay == DateUtils.format(tomorrow, "yyyy-MM-dd") -> {
                "明天 " + DateUtils.format(date, "MM月dd日 HH:mm")
            }
            checkDay == DateUtils.format(theDayAfterTomorrow, "yyyy-MM-dd") -> {
                "后天 " + DateUtils.format(date, "MM月dd日 HH:mm")
            }
            else -> DateUtils.format(date, "yyyy-MM-dd HH:mm")
        }
    }

    // 订单状态对应的显示文字
    fun stateStr(): String {
        // Several codes share a label: 0 and 2, 6 and 7, and 15, 20, 21 and 22. Any other code,
        // including 1 or null, yields an empty string.
        return when (state) {
            0 -> "等待应答"
            2 -> "等待应答"
            3 -> "等待服务"
            4 -> "去接乘客"
            5 -> "等候乘客"
            6 -> "服务中"
            7 -> "服务中"
            8 -> "乘客待付款"
            9 -> "已完成"
            15 -> "已取消"
            20 -> "已取消"
            21 -> "已取消"
            22 -> "已取消"
            else -> ""
        }
    }

    override fun name(): String {
        val module = MMKV.defaultMMKV().decodeString("userModule", "")
        // A missing key yields the "" default and, like any value other than "2", falls back to
        // the taxi label. The setting is read on each call, so every order returns the same label.
        return when (module) {
            "1" -> "出租车"
            "2" -> "快车"
            else -> "出租车"
        }
    }
}
