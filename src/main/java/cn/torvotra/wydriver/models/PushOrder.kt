/*
 * Carries order fields parsed by Gson and is Serializable so it can be passed whole.
 */
package cn.torvotra.wydriver.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Only orderId is in the constructor, so equals, hashCode, copy and toString use it alone.
 */
data class PushOrder(val orderId: String? = "") : Serializable {
    val orderType: String? = ""
    val orderTime: String? = ""
    val depAddress: String? = ""
    val destAddress: String? = ""
    val parentOrderId: String? = ""
    val distance: Double? = 0.0
    val depLon: Double? = 0.0
    val depLat: Double? = 0.0
    val destLon: Double? = 0.0
    val destLat: Double? = 0.0
    val peopleNum: Int? = 0
    val money: Double? = 0.0

    /**
     * Filled from the JSON key mark, not remark.
     */
    @SerializedName("mark")
    val remark: String? = ""
}
