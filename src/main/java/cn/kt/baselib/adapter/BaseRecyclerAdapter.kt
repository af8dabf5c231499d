/*
 * A single-layout list adapter over a caller-owned ArrayList. Each holder inflates layoutId, and
 * binding sets the optional item click before passing the item to onBind. The context is taken
 * from the parent in onCreateViewHolder, so it is unset until the first holder is created.
 */
package cn.kt.baselib.adapter

import android.content.Context
import android.support.annotation.LayoutRes
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cn.kt.baselib.adapter.util.ViewHolder

abstract class BaseRecyclerAdapter<T>(private val data: ArrayList<T>, @LayoutRes private val layoutId: Int) :
    RecyclerView.Adapter<ViewHolder>() {

    fun interface OnItemClickListener {
        fun onItemClick(view: View?, position: Int)
    }

    /**
     * lateinit: reading it before any onCreateViewHolder throws.
     */
    lateinit var context: Context
        private set

    @JvmField
    var onItemClickListener: OnItemClickListener? = null

    val clickListener: OnItemClickListener?
        get() = onItemClickListener

    /**
     * Has a different JVM name because the context property's getter already compiles to
     * getContext.
     */
    @JvmName("obtainContext")
    fun getContext(): Context = context

    /**
     * Returns the backing list itself; a change to it shows only after the adapter is notified.
     */
    fun getData(): ArrayList<T> = data

    fun setOnItemClickListener(listener: OnItemClickListener?) {
        onItemClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        context = parent.context
        return ViewHolder(LayoutInflater.from(context).inflate(layoutId, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Set at bind time, so a listener assigned later takes effect as rows are bound again.
        onItemClickListener?.let { l -> holder.itemView.setOnClickListener { l.onItemClick(it, position) } }
        onBind(holder, position, data[position])
    }

    override fun getItemCount(): Int = data.size

    abstract fun onBind(holder: ViewHolder, position: Int, data: T)
}
