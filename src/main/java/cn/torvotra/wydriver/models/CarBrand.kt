/*
 * A car brand with its initial letter, icon and model list.
 */
package cn.torvotra.wydriver.models

data class CarBrand(val id: String? = "", val name: String? = "", val initial: String = "", val icon: String? = "", val modelList: List<CarModel>? = null)
