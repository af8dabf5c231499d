/*
 * Holds one money record; equality and copy use only id.
 */
package cn.torvotra.wydriver.models

data class Record(val id: String? = "") {
    val money: Double? = 0.0
    val type: Int? = 0
    val isIncome: Int? = 0
    val remark: String? = ""
    val createTime: String? = ""
}
