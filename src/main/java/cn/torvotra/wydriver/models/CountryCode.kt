/*
 * A country code entry for an indexed list; a null name gives an empty index key.
 */
package cn.torvotra.wydriver.models

import me.yokeyword.indexablerv.IndexableEntity

/** Indexed by its Chinese name. */
data class CountryCode(val code: String? = "", val name: String? = "") : IndexableEntity {
    override fun getFieldIndexBy(): String = name ?: ""
}
