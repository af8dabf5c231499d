/*
 * One car model's id and name within a brand.
 */
package cn.torvotra.wydriver.models

data class CarModel(val modelId: String? = "", val modelName: String? = "")
