/*
 * The fare for one service type, kept as text.
 */
package cn.torvotra.wydriver.models

data class Cost(val serviceType: String? = "", val cost: String? = "")
