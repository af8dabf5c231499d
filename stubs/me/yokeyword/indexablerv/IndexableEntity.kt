// Stand-in for IndexableRecyclerView (me.yokeyword.indexablerv, not served): an item listed under the index letter of the field it is indexed by.
package me.yokeyword.indexablerv

interface IndexableEntity {
    /**
     * The library's interface also has setFieldIndexBy and setFieldPinyinIndexBy.
     */
    fun getFieldIndexBy(): String?
}
