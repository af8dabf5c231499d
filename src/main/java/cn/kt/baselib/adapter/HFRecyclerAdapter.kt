/*
 * Gives HeaderFooterRecyclerAdapter a shorter name; both name the same type.
 */
package cn.kt.baselib.adapter

typealias HFRecyclerAdapter<T> = HeaderFooterRecyclerAdapter<T>
