/*
 * Holds one settlement record; only id takes part in data-class equality and copy.
 */
package cn.torvotra.wydriver.models

data class SettlementRecord (
        val id: String? = ""
) {
        val applyMoney: Double? = 0.0
        val balance: Double? = 0.0
        val auditMark: String? = ""
        val auditState: Int? = 0
        val auditTime: String? = ""
        val createTime: String? = ""
}
