/*
 * Shows a paged list of the driver's deduction records, posting to "driver/wallet/penaltyList" for
 * 20 records at a time and filtering by an optional date range. Refresh sets page to 1 and
 * load-more increments it, and both then call getData, which reads page, beginTime and endTime at
 * that moment. The nested subscriber writes back into the activity's page, mRecords and adapter.
 * It replaces the list on page 1, appends on later pages, and steps page back when a later page
 * comes back empty or fails. The filter dialog sets the range bounds and starts a refresh.
 */
package cn.torvotra.wydriver.ui.user

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import cn.torvotra.wydriver.R
import cn.torvotra.wydriver.endpoint.ApiConfig
import cn.torvotra.wydriver.endpoint.RespSubscriber
import cn.torvotra.wydriver.models.Record
import cn.torvotra.wydriver.ui.user.adapter.DeductMoneyAdapter
import cn.torvotra.wydriver.ui.user.dialogs.FilterDialog
import cn.torvotra.wydriver.utils.toRequestBody
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.view.BaseView
import cn.kt.baselib.ext.ViewUtils
import cn.kt.baselib.view.SwipeRefreshRecyclerLayout
import com.tencent.mmkv.MMKV

/**
 * As the listener, this activity receives swipe-to-refresh and load-more callbacks from the list
 * layout.
 */
class DeductMoneyDetailActivity : TitleActivity(), SwipeRefreshRecyclerLayout.OnRefreshListener {
    private val driverId by lazy { MMKV.defaultMMKV().decodeString("userId") }
    private val mRecords: ArrayList<Record> = ArrayList()
    private val deductMoneyAdapter by lazy { DeductMoneyAdapter(mRecords) }
    /**
     * The page number starts at 1 and is sent as "current". The subscriber can also decrement it.
     */
    private var page = 1
    /**
     * An empty string means the range has no bound on that side, and getData then leaves the key
     * out of the request.
     */
    private var beginTime: String = ""
    private var endTime: String = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_refresh_list)
        setTitle("扣款明细")
        getRightView().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.date_grey, 0)
        getRightView().setOnClickListener {
            val dialog =
                FilterDialog()
            dialog.setOnSelectedListener { _, range ->
                if (range != null) {
                    // The first part of the range becomes the begin bound and the second part the
                    // end bound.
                    val split = range.split(",")
                    beginTime = split[0]
                    endTime = split[1]
                    // "不限" stands for an open bound and is sent as no filter
                    if (beginTime == "不限") {
                        beginTime = ""
                    }
                    if (endTime == "不限") {
                        endTime = ""
                    }
                    showProgress()
                    // Clears any "暂无明细" or "没有更多了" text left over from the previous filter before
                    // the list reloads.
                    findViewById<SwipeRefreshRecyclerLayout>(R.id.mSwipeRefreshLayout).setLoadMoreText("")
                    onRefresh()
                }
            }
            dialog.show(supportFragmentManager, "sttd")
        }
        findViewById<SwipeRefreshRecyclerLayout>(R.id.mSwipeRefreshLayout).layoutManager =
            LinearLayoutManager(this)
        findViewById<SwipeRefreshRecyclerLayout>(R.id.mSwipeRefreshLayout).setOnRefreshListener(
            this
        )
        findViewById<SwipeRefreshRecyclerLayout>(R.id.mSwipeRefreshLayout).setAdapter(deductMoneyAdapter)
        showProgress()
        getData()
    }

    private fun getData() {
        // Values are nullable because driverId comes from MMKV and may be null. Page 3, for
        // example, is sent as "current" = "3".
        val map = mutableMapOf<String, String?>("driverId" to driverId, "current" to "$page")
        map["size"] = "20"
        if (beginTime != "") {
            map["beginTime"] = beginTime
        }
        if (endTime != "") {
            map["endTime"] = endTime
        }
        val body = map.toRequestBody()
        val service = ApiConfig.getApiService().post("driver/wallet/penaltyList", body)
        ViewUtils.bind(service)
            .subscribe(
                DeductMoneyListSubscriber(
                    true,
                    this,
                    this,
                    this@DeductMoneyDetailActivity
                )
            )
    }

    override fun onRefresh() {
        // Page must be reset before the fetch, so the subscriber sees page 1 and clears the old
        // records instead of appending to them.
        page = 1
        getData()
    }

    override fun onLoadMore() {
        // For example, page goes from 2 to 3 and page 3 is requested. If that page comes back
        // empty or fails, the subscriber sets page back to 2.
        page++
        getData()
    }

    override fun onRequestFinish() {
        super.onRequestFinish()
        // Stops the swipe refresh indicator, in addition to whatever the base class does here.
        findViewById<SwipeRefreshRecyclerLayout>(R.id.mSwipeRefreshLayout).setRefreshing(false)
    }

    /**
     * This is a nested class rather than an inner one, so it reaches the activity's private state
     * only through the activity reference. The activity passes itself as both baseView and view.
     */
    class DeductMoneyListSubscriber(
        private val showToast: Boolean,
        private val baseView: BaseView,
        view: BaseView,
        private val activity: DeductMoneyDetailActivity
    ) : RespSubscriber<ArrayList<Record>>(view) {
        override fun onSuccess(resp: ArrayList<Record>?, msg: String?) {
            // A page-1 response replaces the list rather than adding to it.
            if (activity.page == 1) activity.mRecords.clear()
            // An empty first page means there are no records. An empty later page means the list
            // has ended, and page rolls back so the next load-more asks for the same page again.
            if (resp.isNullOrEmpty()) {
                if (activity.page == 1)
                    activity.findViewById<SwipeRefreshRecyclerLayout>(R.id.mSwipeRefreshLayout)
                        .setLoadMoreText("暂无明细")
                else {
                    activity.page--
                    activity.findViewById<SwipeRefreshRecyclerLayout>(R.id.mSwipeRefreshLayout)
                        .setLoadMoreText("没有更多了")
                }
            } else activity.mRecords.addAll(resp)
            // Notifying even on an empty response matters: after a refresh, the cleared list is
            // redrawn as empty.
            activity.deductMoneyAdapter.notifyDataSetChanged()
        }

        /**
         * Returns the constructor flag, which the activity always sets to true.
         */
        override fun showToast(): Boolean = showToast

        override fun onError(code: Int, msg: String) {
            // A failed load-more gives its page back, so the next one asks for it again.
            if (activity.page > 1) activity.page--
            super.onError(code, msg)
        }
    }
}
