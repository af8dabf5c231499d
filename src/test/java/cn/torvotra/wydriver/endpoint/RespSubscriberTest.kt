/*
 * Feeds RespSubscriber one-item Flowables of raw response bodies and records each callback in
 * events, in firing order. A JSON envelope with code 0 is parsed into the typed list and handed to
 * onSuccess together with msg. A nonzero code, a body that is not JSON, and a stream error all
 * reach onError, and every path then ends with onRequestFinish on the view.
 */
package cn.torvotra.wydriver.endpoint

import cn.kt.baselib.view.BaseView
import cn.torvotra.wydriver.models.Order
import io.reactivex.Flowable
import okhttp3.MediaType
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class RespSubscriberTest {
    private val events = ArrayList<String>()
    private val view = object : BaseView {
        override fun showDialog(msg: String, cancelable: Boolean, canCancel: Boolean, hideTab: Boolean) {}
        override fun dismissDialog() {}
        // Recorded as "finish", which must follow each success or error entry.
        override fun onRequestFinish() { events.add("finish") }
    }

    private fun body(s: String) = Flowable.just(ResponseBody.create(MediaType.parse("application/json"), s))

    private fun orders() = object : RespSubscriber<ArrayList<Order>>(view) {
        override fun onSuccess(resp: ArrayList<Order>?, msg: String?) { events.add("ok $msg ${resp!!.map { it.id + it.stateStr() }}") }
        override fun onError(code: Int, msg: String) {
            // super runs first, keeping the base handling, before the code and message are
            // recorded.
            super.onError(code, msg)
            events.add("error $code $msg")
        }
    }

    @Test
    fun successHandsTheTypedDataAndEndsTheRequest() {
        body("""{"code":0,"msg":"成功","data":[{"id":"a","state":4},{"id":"b","state":9}]}""").subscribe(orders())
        assertEquals(listOf("ok 成功 [a去接乘客, b已完成]", "finish"), events)
    }

    @Test
    fun errorCodeBrokenBodyAndNetworkFailureGoToOnErrorWithToast() {
        body("""{"code":1,"msg":"密码错误","data":null}""").subscribe(orders())
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast())
        body("<html>502 Bad Gateway</html>").subscribe(orders())
        assertEquals("数据解析错误", ShadowToast.getTextOfLatestToast())
        Flowable.error<ResponseBody>(IOException("refused")).subscribe(orders())
        // The server's own code 1 is passed through, while the unparsable body gives -2 and the
        // IOException gives -1.
        assertEquals(listOf("error 1 密码错误", "finish", "error -2 数据解析错误", "finish", "error -1 网络错误", "finish"), events)
    }
}
