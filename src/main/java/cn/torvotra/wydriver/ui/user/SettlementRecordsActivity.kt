/*
 * Lists the driver's settlement records 20 per page. Pull-to-refresh and load-more move a single
 * page counter, which getData sends as current. Replies for page 1 replace the list and later
 * pages append to it. An empty later page or an error rolls the counter back, so the next
 * load-more asks for the same page again.
 */
package cn.torvotra.wydriver.ui.user

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import cn.torvotra.wydriver.R
import cn.torvotra.wydriver.endpoint.ApiConfig
import cn.torvotra.wydriver.endpoint.RespSubscriber
import cn.torvotra.wydriver.models.SettlementRecord
import cn.torvotra.wydriver.ui.user.adapter.SettlementRecordAdapter
import cn.torvotra.wydriver.utils.toRequestBody
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.view.SwipeRefreshRecyclerLayout

/** 结算记录 */
class SettlementRecordsActivity : TitleActivity(), SwipeRefreshRecyclerLayout.OnRefreshListener {
    /**
     * Read once through UserIdProvider the first time a request needs it.
     */
    private val driverId by lazy(UserIdProvider)
    private val mRecords = ArrayList<SettlementRecord>()
    private val recordAdapter by lazy { SettlementRecordAdapter(mRecords) }
    private val refreshLayout by lazy { findViewById<SwipeRefreshRecyclerLayout>(R.id.mSwipeRefreshLayout) }
    private var page = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_refresh_list)
        setTitle("结算记录")
        refreshLayout.setLayoutManager(LinearLayoutManager(this))
        refreshLayout.setOnRefreshListener(this)
        refreshLayout.setAdapter(recordAdapter)
        showDialog()
        getData()
    }

    private fun getData() {
        ApiConfig.apiService.post("driver/wallet/settlementList",
                mapOf("driverId" to driverId, "current" to "$page", "size" to "20").toRequestBody())
                .applySchedulers()
                .subscribe(object : RespSubscriber<ArrayList<SettlementRecord>>(this) {
                    override fun onSuccess(resp: ArrayList<SettlementRecord>?, msg: String?) {
                        // Clearing waits for a successful reply, so a failed refresh leaves the
                        // shown records in place.
                        if (page == 1) mRecords.clear()
                        // On page 1 an empty reply shows the no-records text. Past page 1 it
                        // decrements page; for example, an empty page 4 sets it back to 3.
                        if (resp.isNullOrEmpty()) refreshLayout.setLoadMoreText(if (page == 1) "暂无结算记录" else { page--; "没有更多了" })
                        else mRecords.addAll(resp)
                        recordAdapter.notifyDataSetChanged()
                    }

                    override fun showToast(): Boolean = true

                    override fun onError(code: Int, msg: String) {
                        // A failed load-more gives its page back, so the next one asks for it again.
                        if (page > 1) page--
                        super.onError(code, msg)
                    }
                })
    }

    override fun onRefresh() {
        page = 1
        getData()
    }

    /**
     * getData sends the incremented value, and an empty or failed reply undoes it.
     */
    override fun onLoadMore() {
        page++
        getData()
    }

    /**
     * Ends the refresh indicator after the base class has handled the finished request.
     */
    override fun onRequestFinish() {
        super.onRequestFinish()
        refreshLayout.setRefreshing(false)
    }
}
