/*
 * Feeds canned JSON bodies to the response subscribers and logs, in order, the success callback,
 * the error callback and the view's request-finish call. It checks that a nonzero code shows the
 * message as a toast instead of calling back. The fake BaseView logs only onRequestFinish and is
 * passed for both view arguments.
 */
package cn.torvotra.wydriver.utils

import cn.kt.baselib.view.BaseView
import io.reactivex.Flowable
import okhttp3.MediaType
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ResponseSubscriberTest {
    private val events = ArrayList<String>()
    private val view = object : BaseView {
        override fun showDialog(msg: String, cancelable: Boolean, canCancel: Boolean, hideTab: Boolean) {}
        override fun dismissDialog() {}
        override fun onRequestFinish() { events.add("finish") }
    }

    /**
     * No scheduler is applied, so the events are all recorded by the time the asserts run.
     */
    private fun body(s: String) = Flowable.just(ResponseBody.create(MediaType.parse("application/json"), s))

    @Test
    fun wrapperCallsBackWithMessageThenDataAndOnlyOnSuccess() {
        body("""{"code":0,"msg":"成功","data":"粤A12345"}""")
            .subscribe(ResponseSubscriberEight<String>({ msg, resp -> events.add("$msg|$resp") }, true, view, view))
        body("""{"code":2,"msg":"订单不存在"}""")
            .subscribe(ResponseSubscriberEight<String>({ msg, resp -> events.add("$msg|$resp") }, true, view, view))
        // Success calls back with the message and then the data, before finish. Code 2 gives no
        // callback, only a toast and finish.
        assertEquals(listOf("成功|粤A12345", "finish", "finish"), events)
        assertEquals("订单不存在", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun withCallbackHandsTheErrorOnAfterTheToast() {
        body("""{"code":3,"msg":"余额不足"}""").subscribe(ResponseSubscriberWithCallback<String>({ _, _ -> events.add("ok") }, true,
            { code, msg -> events.add("$code $msg, toast ${ShadowToast.getTextOfLatestToast()}") }, view, view))
        // The error callback gets the code and message after the toast is already showing, and
        // finish comes last.
        assertEquals(listOf("3 余额不足, toast 余额不足", "finish"), events)
    }
}
