/*
 * Key and value of one server-side app setting.
 */
package cn.torvotra.wydriver.models

data class AppSetting(val keyStr: String? = "", val valueStr: String? = "")
