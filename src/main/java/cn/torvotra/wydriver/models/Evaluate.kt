/*
 * One received rating: comment, time, score and template content.
 */
package cn.torvotra.wydriver.models

data class Evaluate(val detail: String? = "", val createTime: String? = "", val serviceScore: Double? = 0.0, val templateContent: String? = "")
