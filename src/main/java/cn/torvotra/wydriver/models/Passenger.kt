/*
 * isSelected sits outside the constructor, so equality ignores it.
 */
package cn.torvotra.wydriver.models

data class Passenger(val avatar: String? = "", val nickName: String? = "") {
    var isSelected: Boolean = false
}
