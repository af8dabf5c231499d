/*
 * A route between two cities, with its fares and service state.
 */
package cn.torvotra.wydriver.models

data class Line(val name: String? = "", val depCity: String? = "", val destCity: String? = "", val costList: ArrayList<Cost>? = null, val serviceState: Int? = 0)
