/*
 * Shows the driver's notice list in a swipe-refresh recycler, loaded from "driver/message/list"
 * for the user id stored in MMKV. The first load starts when the fragment first becomes visible,
 * and each pull-down refresh reloads it. LoadSubscriber replaces the whole list on each successful
 * load. Tapping an item posts "driver/message/read", and on success MarkReadSubscriber flags that
 * item read in place. Both subscribers write straight into the fragment's shared list and adapter.
 */
package cn.torvotra.wydriver.ui.user.notice

import cn.torvotra.wydriver.R
import cn.torvotra.wydriver.models.NoticeMsg
import cn.torvotra.wydriver.endpoint.ApiConfig
import cn.torvotra.wydriver.endpoint.RespSubscriber
import cn.torvotra.wydriver.ui.user.adapter.NoticeMsgAdapter
import cn.torvotra.wydriver.utils.toRequestBody
import cn.kt.baselib.activity.WebViewActivity
import cn.kt.baselib.fragment.RecyclerFragment
import cn.kt.baselib.view.BaseView
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.view.SwipeRefreshRecyclerLayout
import com.google.gson.JsonObject
import com.tencent.mmkv.MMKV
import org.jetbrains.anko.support.v4.startActivity

/**
 * 公示信息
 */
class NoticeMessageFragment : RecyclerFragment() {

    /**
     * Read from the default MMKV store on first use and then kept for the fragment's lifetime.
     */
    private val userId by lazy {
        MMKV.defaultMMKV().decodeString("userId")
    }
    private var page = 1

    private val mNoticeMsgs = ArrayList<NoticeMsg>()
    /**
     * The adapter holds this same list instance, so the list is changed in place and then
     * notifyDataSetChanged redraws it.
     */
    private val noticeMsgAdapter: NoticeMsgAdapter by lazy { NoticeMsgAdapter(mNoticeMsgs) }

    override fun getMode(): SwipeRefreshRecyclerLayout.Mode {
        return SwipeRefreshRecyclerLayout.Mode.Top
    }

    override fun setAdapter(): NoticeMsgAdapter {
        return noticeMsgAdapter
    }

    override fun onFirstVisibleToUser() {
        addEmptyView("您当前没有公告消息", imgRes = R.mipmap.empty_msg)
        // The position indexes mNoticeMsgs directly, because the adapter shows exactly that list.
        noticeMsgAdapter.setOnItemClickListener { _, position ->
            val notice = mNoticeMsgs[position]
            changeMsgState(notice)
        }
        showDialog()
        getData()
    }

    private fun getData() {
        ApiConfig.getApiService().post("driver/message/list",
            mapOf("driverId" to userId).toRequestBody())
            .defaultScheduler()
            .subscribe(LoadSubscriber(true, this, this))
    }

    private fun changeMsgState(notice: NoticeMsg) {
        showDialog()
        // A notice without an id is still posted, with an empty string as its id.
        val noticeId: String = notice.id ?: ""
        ApiConfig.getApiService().post("driver/message/read",
            mapOf("id" to noticeId,"driverId" to userId).toRequestBody())
            .defaultScheduler()
            .subscribe(MarkReadSubscriber(true, this, this, notice, noticeId))
    }

    fun clearMessages() {
        // Empties the shown list locally and makes no request.
        mNoticeMsgs.clear()
        noticeMsgAdapter.notifyDataSetChanged()
    }

    /**
     * 下拉刷新
     */
    override fun pullDownRefresh() {
        super.pullDownRefresh()
        page = 1
        getData()
    }

    /**上拉加载更多*/
    override fun loadMore() {
        super.loadMore()
    }

    /** Marks the notice as read and opens the notice page for announcements. */
    private class MarkReadSubscriber(private val showToast: Boolean, view: BaseView,
                                     private val fragment: NoticeMessageFragment, private val notice: NoticeMsg
                                     , private val noticeId: String)
        : RespSubscriber<JsonObject>(view) {
        override fun onSuccess(resp: JsonObject?, msg: String?) {
            // Any isMessage value other than 1 sets noticeIsRead, but only 0 opens the page; a
            // value of 2 would be marked read and open nothing.
            if (notice.isMessage == 1) {
                notice.messageIsRead = 1
            } else {
                notice.noticeIsRead = 1
            }
            fragment.noticeMsgAdapter.notifyDataSetChanged()
            if (notice.isMessage == 0) {
                // The id is appended to the notice base URL, so id "42" loads the base URL
                // followed by "42".
                fragment.startActivity<WebViewActivity>(
                    "url" to ApiConfig.getNoticeUrl()+noticeId,
                    "title" to "公告详情")
            }
        }

        /**
         * Passes the constructor flag to RespSubscriber, and this fragment always creates the
         * subscriber with true.
         */
        override fun showToast(): Boolean = showToast
    }

    /** Replaces the shown list with the loaded notices. */
    private class LoadSubscriber(private val showToast: Boolean, view: BaseView,
                                     private val fragment: NoticeMessageFragment)
        : RespSubscriber<ArrayList<NoticeMsg>>(view) {
        override fun onSuccess(resp: ArrayList<NoticeMsg>?, msg: String?) {
            // The list is cleared before the null check, so a null or empty response leaves an
            // empty list rather than stale items.
            fragment.mNoticeMsgs.clear()
            if (resp != null && resp.isNotEmpty()) {
                fragment.mNoticeMsgs.addAll(resp)
            }
            fragment.noticeMsgAdapter.notifyDataSetChanged()
        }

        override fun showToast(): Boolean = showToast
    }


}
