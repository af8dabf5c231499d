package cn.torvotra.wydriver.ui.taxi.trip

import cn.torvotra.wydriver.net.ApiException
import cn.torvotra.wydriver.endpoint.RespSubscriber
import cn.torvotra.wydriver.ui.taxi.TCOrderDetailActivity
import cn.kt.baselib.view.BaseView
import cn.kt.baselib.utils.optString
import com.amap.api.services.route.DriveRouteResult
import com.amap.api.services.route.RouteSearch
import com.google.gson.JsonObject
import com.tencent.mmkv.MMKV
import io.reactivex.Flowable
import io.reactivex.functions.Function

/**
 * Returns null when no "userModule" value has been stored in the default MMKV instance.
 */
private object UserModuleProvider : Function0<String?> {
    fun getUserModule(): String? {
        return MMKV.defaultMMKV().decodeString("userModule")
    }

    override fun invoke(): String? {
        return getUserModule()
    }
}

private object NoOpErrorHandler : Function2<Int, String?, Unit> {

    /**
     * Both the code and the message are discarded.
     */
    fun handleResult(i: Int, s: String?) {
        // no-op
    }

    override fun invoke(p1: Int, p2: String?) {
        return handleResult(p1, p2)
    }
}

private class DriveRouteFunction(private val search: RouteSearch, private val query: RouteSearch.DriveRouteQuery) : Function<RouteSearch.DriveRouteQuery, Flowable<DriveRouteResult>> {

    private fun planRoute(it: RouteSearch.DriveRouteQuery): Flowable<DriveRouteResult> {
        return try {
            // A null result becomes ApiException(-1) and any thrown exception becomes an error
            // Flowable, so every failure reaches the subscriber's onError instead of escaping
            // apply.
            search.calculateDriveRoute(query)?.let {
                Flowable.just(it)
            } ?: let {
                Flowable.error(ApiException(-1, "路径规划出错"))
            }
        } catch (e: Exception) {
            return Flowable.error(e)
        }
    }

    override fun apply(it: RouteSearch.DriveRouteQuery): Flowable<DriveRouteResult> {
        return planRoute(it)
    }
}

private class TrackSubscriber(
    private val flag: Boolean,
    private val baseView: BaseView,
    view: BaseView,
    private val fragment: TCTripFragment, private val prefix: String) : RespSubscriber<JsonObject>(view) {

    override fun onSuccess(resp: JsonObject?, message: String?) {
        resp?.let {
            // Missing ids default to "0". The stored value is prefix;sid;tid;trid, e.g. prefix "T"
            // with ids 12, 34, 56 gives "T;12;34;56".
            val sid = it.optString("sid", "0")
            val tid = it.optString("tid", "0")
            val trid = it.optString("trid", "0")
            val trackInfo = prefix + ";" + sid + ";" + tid + ";" + trid
            MMKV.defaultMMKV().encode("aMapTrack", trackInfo)
            fragment.initTrackInfo(sid, tid, trid)
        }
    }

    /**
     * Toasts are shown only when the caller passed flag = true.
     */
    override fun showToast(): Boolean {
        return flag
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}

private class PickupSubscriber(
    private val flag: Boolean,
    private val baseView: BaseView,
    view: BaseView,
    private val fragment: TCTripFragment, trip: TCTripFragment) : RespSubscriber<JsonObject>(view) {

    override fun onSuccess(resp: JsonObject?, message: String?) {
        // Each step subscriber writes its own state code to the local order (pickup 4, arrive 5,
        // depart 6, finish 7), then calls getAMapTrackClient4.
        fragment.order.state = 4
        fragment.getAMapTrackClient4()
    }

    override fun showToast(): Boolean {
        return flag
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
        // Any failure, whatever its code, goes to onOrderCanceled with the server message after
        // the base handler runs.
        fragment.onOrderCanceled(msg)
    }
}

private class DepartSubscriber(
    private val flag: Boolean,
    private val baseView: BaseView,
    view: BaseView,
    private val fragment: TCTripFragment,
    trip: TCTripFragment) : RespSubscriber<JsonObject>(view) {

    override fun onSuccess(resp: JsonObject?, message: String?) {
        fragment.order.state = 6
        fragment.getAMapTrackClient4()
    }

    override fun showToast(): Boolean {
        return flag
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
        fragment.onOrderCanceled(msg)
    }
}

private class ArriveSubscriber(
    private val flag: Boolean,
    private val baseView: BaseView,
    view: BaseView,
    private val fragment: TCTripFragment, trip: TCTripFragment) : RespSubscriber<JsonObject>(view) {

    override fun onSuccess(resp: JsonObject?, message: String?) {
        // Arrive also resets lastUploadTime to now before changing state.
        fragment.lastUploadTime = System.currentTimeMillis()
        fragment.order.state = 5
        fragment.getAMapTrackClient4()
    }

    override fun showToast(): Boolean {
        return flag
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
        fragment.onOrderCanceled(msg)
    }
}

private class FinishSubscriber(
    private val flag: Boolean,
    private val baseView: BaseView,
    view: BaseView,
    private val fragment: TCTripFragment,
    trip: TCTripFragment) : RespSubscriber<JsonObject>(view) {

    override fun onSuccess(resp: JsonObject?, message: String?) {
        fragment.order.state = 7
        // An explicit cast follows the check because fragment.activity is a property of another
        // object and cannot be smart-cast. Other host activities skip onStartTrip.
        if (fragment.activity is TCOrderDetailActivity) {
            val activity = fragment.activity as TCOrderDetailActivity
            activity.onStartTrip()
        }
        fragment.getAMapTrackClient4()
    }

    override fun showToast(): Boolean {
        return flag
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
        fragment.onOrderCanceled(msg)
    }
}
