/*
 * Builds its whole view in code instead of inflating contentViewId. The view is a
 * SwipeRefreshRecyclerLayout with a linear layout manager and the subclass's adapter, overlaid by
 * a centred empty text. Pulling down and reaching the end go through pullDownRefresh and loadMore.
 * onRequestFinish stops the spinner, which also lets the layout load more again.
 */
package cn.kt.baselib.fragment

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import cn.kt.baselib.view.SwipeRefreshRecyclerLayout

/** A pull-to-refresh list of [setAdapter], with an optional empty view. */
abstract class RecyclerFragment : BaseFragment(), SwipeRefreshRecyclerLayout.OnRefreshListener {
    private lateinit var refreshLayout: SwipeRefreshRecyclerLayout
    private lateinit var emptyView: TextView

    /**
     * Zero because onCreateView below needs no layout resource.
     */
    override fun contentViewId() = 0

    /**
     * Override with Top to turn off load-more.
     */
    open fun getMode() = SwipeRefreshRecyclerLayout.Mode.Both

    abstract fun setAdapter(): RecyclerView.Adapter<*>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val ctx = inflater.context
        refreshLayout = SwipeRefreshRecyclerLayout(ctx)
        emptyView = TextView(ctx).apply {
            gravity = Gravity.CENTER
            visibility = View.GONE
        }
        // The adapter is created here, once per view creation.
        val adapter = setAdapter()
        refreshLayout.setMode(getMode())
        refreshLayout.layoutManager = LinearLayoutManager(ctx)
        refreshLayout.adapter = adapter
        refreshLayout.setOnRefreshListener(this)
        // Reacts to full onChanged notifications only. Range notifications such as
        // notifyItemInserted leave the empty view as it was.
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                // Shown only when there are no items and addEmptyView has set a text, so a list
                // with no empty text never shows the placeholder.
                emptyView.visibility = if (adapter.itemCount == 0 && emptyView.text.isNotEmpty()) View.VISIBLE else View.GONE
            }
        })
        return FrameLayout(ctx).apply {
            addView(refreshLayout)
            addView(emptyView)
        }
    }

    /**
     * Must run after onCreateView because emptyView is lateinit. imgRes 0 means no drawable above
     * the text.
     */
    fun addEmptyView(text: String, imgRes: Int = 0) {
        emptyView.text = text
        emptyView.setCompoundDrawablesWithIntrinsicBounds(0, imgRes, 0, 0)
    }

    open fun pullDownRefresh() {}

    open fun loadMore() {}

    override fun onRefresh() = pullDownRefresh()

    override fun onLoadMore() = loadMore()

    override fun onRequestFinish() {
        super.onRequestFinish()
        // super dismisses the host's dialog. setRefreshing(false) stops the spinner and also
        // clears the layout's loading flag, so the next scroll to the end can load again.
        refreshLayout.isRefreshing = false
    }
}
