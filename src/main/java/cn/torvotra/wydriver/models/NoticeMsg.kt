/*
 * Only id is a constructor property, so data-class equality and copy look at id alone.
 */
package cn.torvotra.wydriver.models

/** isMessage: 1 = system message, 0 = announcement. */
data class NoticeMsg(val id: String? = "") {
    val isMessage: Int? = 0
    var messageIsRead: Int? = 0
    var noticeIsRead: Int? = 0
    val title: String? = ""
    val createTime: String? = ""
    val coverPlan: String? = ""
}
