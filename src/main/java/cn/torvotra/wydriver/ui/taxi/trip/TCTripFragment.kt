/*
 * Runs the driver's map screen for one taxi sub-order as it moves through states 3 to 7. A swipe
 * posts the server call for the current state, a step subscriber writes the next state into order,
 * and refreshUI redraws markers, route and button label for that state. The fragment extends
 * BaseTripFragment so the shared subscribers and TrackListenerProvider can reach its order, track
 * client and callbacks. Location fixes from MApplication re-plan the route off the main thread and
 * are sent over NettyClient. In state 7 track ids are bound, cached in MMKV under aMapTrack and
 * used to start track gathering.
 */
package cn.torvotra.wydriver.ui.taxi.trip

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.widget.TextView
import android.widget.Toast
import cn.torvotra.wydriver.net.ApiException
import cn.torvotra.wydriver.endpoint.RespSubscriber
import cn.torvotra.wydriver.ui.express_car.OrderDetailActivity
import cn.torvotra.wydriver.ui.taxi.TCOrderDetailActivity
import cn.torvotra.wydriver.R
import cn.torvotra.wydriver.application.MApplication
import cn.torvotra.wydriver.endpoint.ApiConfig
import cn.torvotra.wydriver.models.Order
import cn.torvotra.wydriver.models.TripOrder
import cn.torvotra.wydriver.ui.common.dialog.NaviDialog
import cn.torvotra.wydriver.ui.taxi.TCOrderFinishedDetailActivity
import cn.torvotra.wydriver.ui.user.dialogs.ClearConfirmDialog
import cn.torvotra.wydriver.utils.toRequestBody
import cn.kt.baselib.view.BaseView
import cn.kt.baselib.utils.optString
import cn.kt.baselib.fragment.BaseFragment
import cn.kt.baselib.utils.applyIoScheduler
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.autoDispose
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.invisible
import cn.kt.baselib.utils.show
import cn.kt.baselib.utils.showToast
import cn.kt.baselib.utils.toTimeMillis
import cn.map.amaplib.overlay.DrivingRouteOverlay
import cn.zmyf.netty.NettyClient
import com.amap.api.services.route.DriveRouteResult
import com.amap.api.services.route.RouteSearch
import com.google.gson.JsonObject
import com.tencent.mmkv.MMKV
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.MyLocationStyle
import com.amap.api.maps.utils.overlay.MovingPointOverlay
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.route.DrivePath
import com.amap.api.track.AMapTrackClient
import com.amap.api.track.OnTrackLifecycleListener
import com.amap.api.track.TrackParam
import io.reactivex.Flowable
import io.reactivex.functions.Function
import io.reactivex.subscribers.DisposableSubscriber
import kotlinx.android.synthetic.main.fragment_ec_trip.*
import org.jetbrains.anko.dip
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.support.v4.withArguments
import org.json.JSONObject

/**
 * Reads the userModule string from the default MMKV store each time it is invoked, and returns
 * null when nothing is stored. moduleId calls it once per fragment through its lazy initializer.
 */
private object UserModuleProvider : Function0<String?> {
    fun getUserModule(): String? {
        return MMKV.defaultMMKV().decodeString("userModule")
    }

    override fun invoke(): String? {
        return getUserModule()
    }
}

/**
 * Used as the result callback of the GPS prompt dialog. handleResult ignores both arguments, so
 * closing the prompt leaves the trip state unchanged.
 */
object GpsDialogCallback : Function2<Int, String?, Unit> {
    val instance get() = this

    fun handleResult(which: Int, msg: String?) {
        // no-op
    }

    override fun invoke(which: Int, msg: String?) {
        return handleResult(which, msg)
    }
}

/**
 * Runs calculateDriveRoute on the query passed to the constructor and wraps the outcome in a
 * one-item Flowable. A non-null result is emitted. A null result becomes ApiException(-1), and a
 * thrown exception becomes an error signal, so every failure reaches the route subscriber's
 * onError rather than escaping flatMap.
 */
class RouteFlatMapper(private val search: RouteSearch, private val query: RouteSearch.DriveRouteQuery) : Function<RouteSearch.DriveRouteQuery, Flowable<DriveRouteResult>> {

    private fun planRoute(it: RouteSearch.DriveRouteQuery): Flowable<DriveRouteResult> {
        return try {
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

/**
 * Handles the reply of bindAmapTrack. The cached string lets a later updateAMapTrack for the same
 * order reuse the ids without another request. initTrackInfo then starts the track at once. A null
 * response does nothing, so no track starts. flag is handed back through showToast(), and every
 * caller here passes true.
 */
class BindTrackSubscriber(
    private val flag: Boolean,
    private val baseView: BaseView,
    view: BaseView,
    private val fragment: BaseTripFragment, private val orderId: String) : RespSubscriber<JsonObject>(view) {

    override fun onSuccess(resp: JsonObject?, message: String?) {
        resp?.let {
            // Missing ids default to "0". The stored value is orderId;sid;tid;trid, e.g. order "T2001"
            // with ids 12, 34, 56 gives "T2001;12;34;56".
            val sid = it.optString("sid", "0")
            val tid = it.optString("tid", "0")
            val trid = it.optString("trid", "0")
            val trackInfo = orderId + ";" + sid + ";" + tid + ";" + trid
            MMKV.defaultMMKV().encode("aMapTrack", trackInfo)
            fragment.initTrackInfo(sid, tid, trid)
        }
    }

    override fun showToast(): Boolean {
        return flag
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}

/**
 * Reply to the toDepAddress call sent in state 3. On error the base handling runs first, then
 * onOrderCanceled closes the host only for an order-cancelled message. Any other error leaves the
 * state at 3, so the driver can swipe again.
 */
class ToDepAddressSubscriber(
    private val flag: Boolean,
    private val baseView: BaseView,
    view: BaseView,
    private val fragment: BaseTripFragment, trip: BaseTripFragment) : RespSubscriber<JsonObject>(view) {

    override fun onSuccess(resp: JsonObject?, message: String?) {
        // Each step subscriber writes its own state code to the local order (on the way 4, arrived
        // 5, passenger on board 6, trip started 7), then refreshes the screen on the new state.
        fragment.order.state = 4
        fragment.showToast("已提醒乘客")
        fragment.refreshUI()
    }

    override fun showToast(): Boolean {
        return flag
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
        fragment.onOrderCanceled(msg)
    }
}

/**
 * Reply to the confirmOnCar call sent in state 5. Moving to 6 stops the one-second wait ticker:
 * refreshUI removes its messages, and handleMessage only re-posts while the state is 5.
 */
class ConfirmOnCarSubscriber(
    private val flag: Boolean,
    private val baseView: BaseView,
    view: BaseView,
    private val fragment: BaseTripFragment,
    trip: BaseTripFragment) : RespSubscriber<JsonObject>(view) {

    override fun onSuccess(resp: JsonObject?, message: String?) {
        fragment.order.state = 6
        fragment.showToast("已确认接到乘客！")
        fragment.refreshUI()
    }

    override fun showToast(): Boolean {
        return flag
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
        fragment.onOrderCanceled(msg)
    }
}

/**
 * Reply to the arriveDepAddress call sent in state 4. Besides moving to state 5, it stamps
 * lastUploadTime with the current time. The following refreshUI clears the route and starts the
 * wait ticker.
 */
class ArriveDepAddressSubscriber(
    private val flag: Boolean,
    private val baseView: BaseView,
    view: BaseView,
    private val fragment: BaseTripFragment, trip: BaseTripFragment) : RespSubscriber<JsonObject>(view) {

    override fun onSuccess(resp: JsonObject?, message: String?) {
        fragment.lastUploadTime = System.currentTimeMillis()
        fragment.order.state = 5
        fragment.showToast("已到达预约地点")
        fragment.refreshUI()
    }

    override fun showToast(): Boolean {
        return flag
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
        fragment.onOrderCanceled(msg)
    }
}

/**
 * Reply to the beganToTravel call sent in state 6. The host is told through whichever of the two
 * detail activities it is, and as? skips the cast that does not match. refreshUI for state 7 then
 * draws the end marker, routes to the destination and binds the track.
 */
class StartTripSubscriber(
    private val flag: Boolean,
    private val baseView: BaseView,
    view: BaseView,
    private val fragment: BaseTripFragment,
    trip: BaseTripFragment) : RespSubscriber<JsonObject>(view) {

    override fun onSuccess(resp: JsonObject?, message: String?) {
        fragment.order.state = 7
        (fragment.activity as? TCOrderDetailActivity)?.onStartTrip()
        (fragment.activity as? OrderDetailActivity)?.onStartTrip()
        fragment.showToast("行程开始！")
        fragment.refreshUI()
    }

    override fun showToast(): Boolean {
        return flag
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
        fragment.onOrderCanceled(msg)
    }
}

/** What the trip-step helpers above need of a trip fragment: taxi TCTripFragment and express TripFragment. */
abstract class BaseTripFragment : BaseFragment() {
    internal abstract var order: Order
    internal abstract var lastUploadTime: Long
    /**
     * Built lazily in TCTripFragment. TrackListenerProvider calls startGather on it once
     * startTrack reports one of its success codes.
     */
    internal abstract val aMapTrackClient: AMapTrackClient
    internal abstract fun refreshUI()
    internal abstract fun onOrderCanceled(msg: String?)
    /**
     * TCTripFragment parses all three ids to Long before starting the track.
     */
    internal abstract fun initTrackInfo(serviceId: String, terminal: String, trackId: String)
}

/**
 * Builds the track lifecycle listener for a fragment and serves as the lazy initializer of
 * onTrackLifecycleListener. One listener therefore handles startTrack, startGather and the stop
 * calls. Inside with(fragment), showToast and aMapTrackClient resolve to the fragment's members.
 */
class TrackListenerProvider(private val fragment: BaseTripFragment) : () -> OnTrackLifecycleListener {
    override fun invoke(): OnTrackLifecycleListener = with(fragment) {
        object : OnTrackLifecycleListener {
            override fun onBindServiceCallback(status: Int, msg: String?) {

            }

            override fun onStartGatherCallback(status: Int, msg: String?) {
                // 2010 and 2009 are both treated as a running gather
                when (status) {
                    2010, 2009 ->
                        showToast("定位采集开启成功！")
                    else ->
                        showToast("定位采集启动异常，$msg")
                }
            }

            override fun onStartTrackCallback(status: Int, msg: String?) {
                // 2005, 2006 and 2007 are all treated as a started track service
                when (status) {
                    // startGather(this) passes this same listener object, so its own
                    // onStartGatherCallback reports the gather result.
                    2005, 2006, 2007 ->
                        aMapTrackClient.startGather(this)
                    else ->
                        showToast("轨迹上报服务服务启动异常，$msg")
                }
            }

            override fun onStopGatherCallback(status: Int, msg: String?) {

            }

            override fun onStopTrackCallback(status: Int, msg: String?) {

            }
        }
    }
}

/**
 * Handler.Callback drives the one-second wait counter in state 5. AMapLocationListener receives
 * fixes once onFirstVisibleToUser registers with MApplication. order is the sub-order being
 * served. pOrder is the parent TripOrder, whose orderList decides which sub-order is shown first
 * and whether other passengers still wait for pickup.
 */
class TCTripFragment : BaseTripFragment(), Handler.Callback, AMapLocationListener {

    companion object {
        /**
         * The only place that sets the data argument read by pOrder. userVisibleHint is set to
         * true on the new instance.
         */
        fun newInstance(order: TripOrder) =
            TCTripFragment().apply {
                withArguments("data" to order)
                userVisibleHint = true
            }
    }

    /**
     * A null from MMKV becomes an empty string, so each upload carries a non-null moduleId.
     */
    private val moduleId by lazy {
        UserModuleProvider() ?: ""
    }

    private val pOrder by lazy {
        // The "data" argument is set only by newInstance(). A fragment created any other way fails
        // this cast on first access.
        arguments?.getSerializable("data") as TripOrder
    }
    private var moveMarker: MovingPointOverlay? = null
    /**
     * Resolved from the synthetic mapView on first use, so it can only be read after the view is
     * created.
     */
    private val aMap by lazy {
        mapView.map
    }

    /**
     * Created on first use with this fragment as its callback. Messages with what 0 drive the wait
     * counter.
     */
    private val handler by lazy {
        Handler(this)
    }

    override var lastUploadTime = 0L

    private var drivingRouteOverlay: DrivingRouteOverlay? = null

    /**
     * Epoch millis at which the wait in state 5 began, where 0 means not yet known.
     * drawDriverMarker fills it from the server's waitTimeDriver or from the current time.
     */
    private var waitStartTime = 0L

    override fun contentViewId() = R.layout.fragment_ec_trip

    private var mMarker: Marker? = null
    private var mStartMarker: Marker? = null
    private var mEndMarker: Marker? = null
    /**
     * Saved state kept from onCreate because mapView.onCreate runs later, in onFirstVisibleToUser,
     * and needs it there.
     */
    var bundle: Bundle? = null
    /**
     * Replaced by a real sub-order in onFirstVisibleToUser or updateOrder.
     */
    override var order = Order()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bundle = savedInstanceState
    }
    /**
     * Subscriber of the latest route search. routePath disposes the previous one first, so an
     * older result cannot draw over a newer request. States 5 and 6 dispose it so no route is
     * drawn while waiting or boarding.
     */
    private var mDisposable: DisposableSubscriber<DriveRouteResult>? = null

    /**
     * One-time map setup. mapView.onCreate must run before any aMap use. The location style uses
     * transparent stroke and fill and trans_icon, so the visible driver position is the marker
     * that drawDriverMarker draws.
     */
    override fun onFirstVisibleToUser() {
        mapView.onCreate(bundle)
        aMap.uiSettings.isZoomControlsEnabled = false
        aMap.uiSettings.isRotateGesturesEnabled = false
        aMap.uiSettings.isTiltGesturesEnabled = false
        aMap.uiSettings.setZoomInByScreenCenter(true)
        aMap.uiSettings.setGestureScaleByMapCenter(true)
        aMap.moveCamera(CameraUpdateFactory.zoomTo(15f))
        val myStyle =
            MyLocationStyle()//初始化定位蓝点样式类
        myStyle.strokeColor(Color.TRANSPARENT)
        myStyle.radiusFillColor(Color.TRANSPARENT)
        myStyle.myLocationIcon(
            BitmapDescriptorFactory.fromResource(R.mipmap.trans_icon)) //自定义蓝点图标
        myStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATION_ROTATE)
        myStyle.interval(5 * 1000L)
        aMap.myLocationStyle = myStyle//设置定位蓝点的Style
        aMap.isMyLocationEnabled = true

        tv_request_location.setOnClickListener {
            aMap.moveCamera(
                CameraUpdateFactory.newLatLng(
                    LatLng(MApplication.lat, MApplication.lng)))
        }
        // Navigation opens only in state 4, to the pickup point, and in state 7, to the
        // destination. States 3, 5 and 6 show a hint, and any other state does nothing. A
        // coordinate equal to 0.0 is treated as missing.
        tv_navi.setOnClickListener {
            when (order.state) {
                3 -> {
                    Toast.makeText(requireActivity(),
                        "请先点击出发前往预约地点,再开始导航",
                        Toast.LENGTH_SHORT).show()
                }
                4 -> {
                    if (order.depLat==0.0||order.depLon==0.0){
                        Toast.makeText(requireActivity(),
                            "预约地点异常，无法导航",
                            Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }
                    val start= LatLng(MApplication.lat,MApplication.lng)
                    val end= LatLng(order.depLat ?: 0.0,order.depLon ?: 0.0)
                    startNavi(start, end, order.depAddress?:"终点")
                }
                5 -> {
                    Toast.makeText(requireActivity(),
                    "请确认已接到乘客,再开始导航",
                    Toast.LENGTH_SHORT).show()
                }
                6 -> {
                    Toast.makeText(requireActivity(),
                        "请开始行程,再开始导航",
                        Toast.LENGTH_SHORT).show()
                }
                7 -> {
                    if (order.destLat==0.0||order.destLon==0.0){
                        Toast.makeText(requireActivity(),
                            "终点坐标异常，无法导航",
                            Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }
                    val start= LatLng(MApplication.lat,MApplication.lng)
                    val end= LatLng(order.destLat ?: 0.0,order.destLon ?: 0.0)
                    startNavi(start,end, order.destAddress?:"终点")
                }
            }
        }

        // The GPS check runs before any step, so no step is posted with GPS off. State 7 opens the
        // finish screen instead of calling the server.
        slidingButton.setOnSwipeListener {
            if (!isGpsOpen()) {
                showOpenGpsDialog()
                return@setOnSwipeListener
            }
            when (order.state) {
                3 -> toDepAddress()
                4 -> arriveDepAddress()
                5 -> confirmOnCar()
                6 -> startTrip()
                7 -> endTrip()
            }
        }
        val application = activity?.application
        if (application is MApplication) {
            application.addLocationListener(this)
            // If either cached coordinate is 0.0, there is no usable fix yet, so a location
            // request starts instead of moving the camera.
            if (MApplication.lat != 0.0 && MApplication.lng != 0.0) {
                aMap.moveCamera(
                    CameraUpdateFactory.newLatLng(LatLng(MApplication.lat,
                        MApplication.lng)))
            } else {
                application.startLocation()
            }
        }
        // The first sub-order with a state below 8 (null counts as 0) becomes the shown order. For
        // example, states [8, 5, 3] pick the one at 5. If all are 8 or above, order stays empty
        // and refreshUI is not called.
        if (pOrder.orderList.isNullOrEmpty().not()) {
            val subOrder = pOrder.orderList!!.find { (it.state ?: 0) < 8 }
            if (subOrder != null) {
                order = subOrder
                refreshUI()
            }
        }
    }

    fun updateOrder(order: Order) {
        // Another passenger's wait starts afresh rather than from the last passenger's start.
        if (order.id != this.order.id) waitStartTime = 0L
        this.order = order
        refreshUI()
    }

    /**
     * Only the GPS provider counts. Network location being enabled does not pass this check.
     */
    private fun isGpsOpen(): Boolean {
        val locationManager =
            context!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    private fun showOpenGpsDialog() {
        val dialog =
            ClearConfirmDialog().withArguments("msg" to "为保证更好的为客户服务，请确认已打开设备的GPS!")
        dialog.setCallback(GpsDialogCallback)
        dialog.show(childFragmentManager, "cd")
    }

    /**
     * Shows the button and hides tv_got_passenger, then applies the map and label for the current
     * state. The driver marker and a TCOrderDetailActivity host are refreshed for every state,
     * including states with no branch here.
     */
    override fun refreshUI() {
        show(slidingButton)
        gone(tv_got_passenger)
        when (order.state) {
            3 -> {
                slidingButton.setLabel("出发前往预约地点")
                drawStartMarker()
                // State 3 frames the pickup point and the driver's cached position together, with
                // 120 dp of padding.
                changeMapBounds(LatLng(order.depLat ?: 0.0, order.depLon ?: 0.0),
                    LatLng(MApplication.lat, MApplication.lng), 120)
                routePath()
            }
            4 -> {
                slidingButton.setLabel("到达预约地点")
                drawStartMarker()
                routePath()
            }
            5 -> {
                mDisposable?.let {
                    if (it.isDisposed.not()) it.dispose()
                }
                if (drivingRouteOverlay != null) {
                    drivingRouteOverlay!!.removeFromMap()
                }
                slidingButton.setLabel("接到该乘客")
                mStartMarker?.remove()
                mStartMarker = null
                // Starts the wait ticker. Each tick redraws the waiting time while the state stays
                // 5.
                handler.sendEmptyMessage(0)
            }
            6 -> {
                mDisposable?.let {
                    if (it.isDisposed.not()) it.dispose()
                }
                if (drivingRouteOverlay != null) {
                    drivingRouteOverlay!!.removeFromMap()
                }
                handler.removeMessages(0)
                mStartMarker?.remove()
                mStartMarker = null
                // While any sub-order in pOrder is still below state 6, the button is hidden and
                // tv_got_passenger is shown. For example, two passengers at states 6 and 5 keep
                // the button hidden until the second one is picked up. If orderList is null,
                // neither branch runs.
                pOrder.orderList?.let {
                    it.filter { subOrder ->
                        (subOrder.state ?: 0) < 6
                    }
                }?.also {
                    if (it.isNotEmpty()) {
                        invisible(slidingButton)
                        show(tv_got_passenger)
                    } else {
                        slidingButton.setLabel("开始行程")
                    }
                }
            }
            7 -> {
                mStartMarker?.remove()
                drawEndMarker()
                slidingButton.setLabel("送达该乘客")
                routePath()
                // The enum's ordinal is passed as the location mode before the track ids are
                // reused or requested.
                aMapTrackClient.setLocationMode(AMapLocationClientOption.AMapLocationMode.Device_Sensors.ordinal)
                updateAMapTrack()
            }
        }
        drawDriverMarker()
        val hostActivity = activity
        if (hostActivity is TCOrderDetailActivity) {
            hostActivity.refreshUI(false)
        }
    }

    /**
     * Creates the pickup marker once and updates its icon and position on each call. Above state 6
     * it shows a labelled pin with the pickup address, otherwise the booking pin.
     */
    private fun drawStartMarker() {
        if (mStartMarker == null) {
            val option = MarkerOptions()
            option.anchor(0.5f, 0.75f)
            mStartMarker = aMap.addMarker(option)
        }
        if ((order.state ?: 0) > 6) {
            val markView = layoutInflater.inflate(R.layout.view_map_pin, null)
            val tvContent = markView.findViewById<TextView>(R.id.tv_content)
            tvContent.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.pin_start, 0, 0)
            tvContent.text = order.depAddress
            mStartMarker?.setIcon(BitmapDescriptorFactory.fromView(markView))
        } else {
            mStartMarker?.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.booking_pin))
        }
        val coor = LatLng(order.depLat ?: 0.0, order.depLon ?: 0.0)
        mStartMarker?.setPosition(coor)
        mStartMarker?.isClickable = false
    }

    /**
     * Refills the existing pOrder list in place, because pOrder is a lazy val and cannot be
     * reassigned. If pOrder.orderList is null, nothing is copied. order itself is not replaced, so
     * the sub-order being served stays the same object.
     */
    fun onParentOrderChanged(order: TripOrder) {
        pOrder.orderList?.clear()
        order.orderList?.also {
            pOrder.orderList?.addAll(it)
        }
        refreshUI()
    }

    /**
     * Unlike the pickup marker, this marker is rebuilt on every call: the previous one is removed
     * and a new one is added, anchored at its centre.
     */
    private fun drawEndMarker() {
        if (mEndMarker != null) {
            mEndMarker!!.remove()
        }
        val options = MarkerOptions()
        val markView = layoutInflater.inflate(R.layout.view_map_pin, null)
        val tvContent = markView.findViewById<TextView>(R.id.tv_content)
        tvContent.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.pin_end, 0, 0)
        tvContent.text = order.destAddress
        options.icon(BitmapDescriptorFactory.fromView(markView))
        //0f,0f表示Marker显示的原点在左上角,0.5f,0.5f表示显示在中点,1f,1f表示显示在右下角
        val coor = LatLng(order.destLat ?: 0.0, order.destLon ?: 0.0)
        options.position(coor)
        options.anchor(0.5f, 0.5f)
        mEndMarker = aMap.addMarker(options)
        mEndMarker?.isClickable = false
    }

    /**
     * Redraws the driver marker at MApplication's cached position with a text for the current
     * state. distance (metres) and duration (seconds) come from a route path, so calls without a
     * route show 0.0 km. For example, distance 2400 and duration 590 in state 7 read 2.4 km and 9
     * minutes, because the integer division drops the remainder.
     */
    private fun drawDriverMarker(distance: Float = 0f, duration: Long = 0) {
        val coor = LatLng(MApplication.lat, MApplication.lng)
        if (mMarker == null) {
            val option = MarkerOptions()
            option.anchor(0.5f, 0.75f)//设置中心点
            mMarker = aMap.addMarker(option)
        }
        val markView = layoutInflater.inflate(R.layout.view_map_driver_marker, null)
        val tvContent = markView.findViewById<TextView>(R.id.tv_content)
        when (order.state) {
            3, 4 -> {
                val km = distance / 1000
                tvContent.text = "距预约点约%.1f公里".format(km)
            }
            5 -> {
                // A non-empty waitTimeDriver from the server overrides the local start time on
                // every call. Without it, the first tick records the current time and shows 00:00.
                order.waitTimeDriver?.let {
                    if (it.isNotEmpty()) {
                        waitStartTime = it.toTimeMillis()
                    }
                }
                val currentTimeMillis = System.currentTimeMillis()
                val elapsed = if (waitStartTime > 0L) {
                    (currentTimeMillis - waitStartTime) / 1000
                } else {
                    waitStartTime = currentTimeMillis
                    0L
                }
                // Elapsed whole seconds split for display, e.g. elapsed 125 gives minutes 2, seconds
                // 5, shown as "02:05".
                val seconds = elapsed % 60
                val minutes = elapsed / 60
                tvContent.text = "您已等待%02d:%02d".format(minutes, seconds)
            }
            6 -> tvContent.text = "已接到乘客，待出发"
            7 -> {
                val km = distance / 1000
                tvContent.text = "剩余约%.1f公里，预计还需%d分钟".format(km, duration / 60)
            }
        }
        mMarker?.setIcon(BitmapDescriptorFactory.fromView(markView))
        mMarker?.setPosition(coor)
        mMarker?.isClickable = false
        // Brings the driver marker above the pickup and end markers.
        mMarker?.setToTop()
    }

    /**
     * padding is in dp and converted to pixels with dip(), 100 dp by default.
     */
    private fun changeMapBounds(start: LatLng, end: LatLng, padding: Int = 100) {
        val builder = LatLngBounds.Builder()
        //往buider里面添加点
        builder.include(start)
        builder.include(end)
        //根据builer构建出LatLngBounds
        val bounds = builder.build()
        //调整地图天平移动到指定区域
        aMap.animateCamera(
            CameraUpdateFactory.newLatLngBounds(bounds,
                requireActivity().dip(padding)))
    }

    /**
     * The new overlay is added before the previous one is removed, so the map is never left
     * without a route in between. The overlay's own start and end markers are hidden because the
     * fragment draws its own pickup, end and driver markers.
     */
    private fun drawDriveOverlay(
        driveRouteResult: DrivePath,
        startPoint: LatLonPoint,
        endPoint: LatLonPoint
    ) {
        val drivingRouteOverlay =
            DrivingRouteOverlay(context, aMap, driveRouteResult, startPoint, endPoint)
        drivingRouteOverlay.setThroughPointVisible(false)
        drivingRouteOverlay.setStartEndMarkerVisible(false)
        drivingRouteOverlay.addToMap()
        if (this.drivingRouteOverlay != null) {
            this.drivingRouteOverlay!!.removeFromMap()
        }
        this.drivingRouteOverlay = drivingRouteOverlay
    }

    private fun startNavi(start: LatLng, end: LatLng, endName: String) {
        val dialog = NaviDialog().withArguments("start" to start, "end" to end, "endName" to endName)
        dialog.show(childFragmentManager, "navi")

    }

    /**
     * Each step call shows a non-cancelable progress dialog and sends the sub-order's orderId, or
     * an empty string when it is null. The matching subscriber then sets the next state.
     */
    private fun toDepAddress() {
        showDialog(cancelable = false)
        val params = mapOf("orderId" to (order.orderId ?: "")).toRequestBody()
        ApiConfig.apiService.callWithBody("tc/driverOrder/toDepAddress", params)
            .applySchedulers()
            .subscribe(ToDepAddressSubscriber(true, this, this, this, this))
    }

    private fun arriveDepAddress() {
        showDialog(cancelable = false)
        val params = mapOf("orderId" to (order.orderId ?: "")).toRequestBody()
        ApiConfig.apiService.callWithBody("tc/driverOrder/arriveDepAddress", params)
            .applySchedulers()
            .subscribe(ArriveDepAddressSubscriber(true, this, this, this, this))
    }

    private fun confirmOnCar() {
        showDialog(cancelable = false)
        val params = mapOf("orderId" to (order.orderId ?: "")).toRequestBody()
        ApiConfig.apiService.callWithBody("tc/driverOrder/confirmOnCar", params)
            .applySchedulers()
            .subscribe(ConfirmOnCarSubscriber(true, this, this, this, this))
    }

    private fun startTrip() {
        showDialog(cancelable = false)
        // Unlike the other steps, this call sends the parent order's id rather than the
        // sub-order's orderId.
        val params = mapOf("orderId" to (pOrder.id ?: "")).toRequestBody()
        ApiConfig.apiService.callWithBody("tc/driverOrder/beganToTravel", params)
            .applySchedulers()
            .subscribe(StartTripSubscriber(true, this, this, this, this))
    }

    /**
     * Opens the finished-order screen with request code 2. onActivityResult finishes the host when
     * that screen returns RESULT_OK.
     */
    private fun endTrip() {
        startActivityForResult(requireActivity().intentFor<TCOrderFinishedDetailActivity>(
            "data" to order, "type" to 1), 2)
    }

    /**
     * Only a message containing the order-cancelled text closes the host with RESULT_OK. A null
     * message or any other error leaves the screen open.
     */
    override fun onOrderCanceled(msg: String?) {
        if (msg != null) {
            if (msg.contains("订单已取消")) {
                activity?.setResult(Activity.RESULT_OK)
                activity?.finish()
            }
        }
    }

    /**
     * MapView has no lifecycle of its own, so resume, pause, low memory, state saving and destroy
     * are forwarded to it from the fragment.
     */
    override fun onResume() {
        super.onResume()
        mapView.onResume()
    }

    override fun onPause() {
        super.onPause()
        mapView.onPause()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            // Request 0 is a batch-passenger result. It must carry a TripOrder under "data";
            // "type" defaults to 0 and both go to batchArrived.
            if (requestCode == 0 && data != null) {
                val tripOrder = data.getSerializableExtra("data") as TripOrder
                val type = data.getIntExtra("type", 0)
                val hostActivity = activity
                if (hostActivity is TCOrderDetailActivity) {
                    hostActivity.batchArrived(tripOrder, type)
                }
            } else if (requestCode == 2) {
                activity?.finish()
            }
        }
    }

    /**
     * Plans a driving route from the driver's cached position: to the pickup point in states 3 and
     * 4, and to the destination otherwise. The query uses DrivingDefault with no waypoints or
     * avoid areas. The first path returned is drawn, and its distance and duration feed the driver
     * marker.
     */
    private fun routePath() {
        val startPoint = LatLonPoint(MApplication.lat, MApplication.lng)
        val routeSearch = RouteSearch(context)
        val endPoint =
            if (order.state == 3 || order.state == 4) {
                LatLonPoint(order.depLat ?: 0.0, order.depLon ?: 0.0)
            } else {
                LatLonPoint(order.destLat ?: 0.0, order.destLon ?: 0.0)
            }
        val fromAndTo = RouteSearch.FromAndTo(startPoint, endPoint)
        val query = RouteSearch.DriveRouteQuery(fromAndTo, RouteSearch.DrivingDefault, null, null, "")

        mDisposable?.run {
            if (isDisposed.not()) dispose()
        }
        mDisposable = object : DisposableSubscriber<DriveRouteResult>() {
            override fun onError(t: Throwable?) {
                t?.printStackTrace()
            }

            override fun onComplete() {
            }

            override fun onNext(result: DriveRouteResult?) {
                // Only the first path is used. A result with no paths changes nothing on the map.
                if (result?.paths != null && result.paths?.isNotEmpty() == true) {
                    val path = result.paths!![0]
                    drawDriveOverlay(path, startPoint, endPoint)
                    drawDriverMarker(path.distance, path.duration)
                }
            }
        }
        Flowable.just(query)
            .applyIoScheduler()
            // calculateDriveRoute is synchronous, so it runs after applyIoScheduler rather than on
            // the caller's thread; a failure reaches onError and leaves the old overlay in place.
            .flatMap(RouteFlatMapper(routeSearch, query))
            .applySchedulers()
            .subscribe(mDisposable)
        mDisposable?.autoDispose(this)
    }

    override fun onDestroyView() {
        mapView.onDestroy()
        super.onDestroyView()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView.onLowMemory()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView.onSaveInstanceState(outState)
    }

    /**
     * Built from the application context on first use, so it does not hold the activity.
     */
    override val aMapTrackClient: AMapTrackClient by lazy {
        AMapTrackClient(context!!.applicationContext)
    }
    private var mTrackParam: TrackParam? = null
    /**
     * Last fix accepted in state 7. The first fix is always taken, and after that only fixes with
     * accuracy of 30 m or better replace it.
     */
    private var lastLocation: AMapLocation? = null

    /**
     * Every non-null fix is uploaded. States 3, 4, 6 and 7 also re-plan the route, which redraws
     * the driver marker with distance. Other states only redraw the marker.
     */
    override fun onLocationChanged(location: AMapLocation?) {
        if (location == null)
            return
        when (order.state) {
            7 -> {
                if (lastLocation == null) {
                    lastLocation = location
                    routePath()
                } else if (location.accuracy <= 30) {
                    lastLocation = location
                    routePath()
                }
                uploadLocation(LatLng(lastLocation!!.latitude, lastLocation!!.longitude))
            }
            3, 4, 6 -> {
                routePath()
                uploadLocation(LatLng(location.latitude, location.longitude))
            }
            else -> {
                drawDriverMarker()
                uploadLocation(LatLng(location.latitude, location.longitude))
            }
        }
    }

    /**
     * The inner map is serialised to JSON text and placed as a string under data in the outer JSON
     * object, which is sent over the shared NettyClient.
     */
    private fun uploadLocation(coor: LatLng) {
        val map = mutableMapOf(
            "lat" to coor.latitude,
            "lon" to coor.longitude,
            "orderId" to order.orderId,
            "moduleId" to moduleId
        )
        if (order.state == 7) {
            // The state field is added only while the trip is running, so earlier uploads carry
            // just position, order and module.
            map["state"] = 7
        }
        val mapData = hashMapOf<String, Any>(
            "code" to "23",
            "data" to JSONObject(map).toString()
        )
        NettyClient.getInstance().send(JSONObject(mapData).toString())
    }

    /**
     * Cached ids are reused only when the cached string has at least four parts and its first part
     * equals the current orderId. A stale entry is removed and the method calls itself once, which
     * then finds nothing and requests new ids. For example, a cache for T2001 while serving T2002
     * is dropped and bindAmapTrack is called.
     */
    private fun updateAMapTrack() {
        val aMapTrack = MMKV.defaultMMKV().decodeString("aMapTrack")
        if (aMapTrack.isNullOrEmpty()) {
            getTrackInfo()
        } else {
            val split = aMapTrack.split(";")
            if (split.size > 3) {
                split[0].takeIf { it.isNotEmpty() && it == order.orderId }?.also {
                    initTrackInfo(split[1], split[2], split[3])
                } ?: run {
                    MMKV.defaultMMKV().removeValueForKey("aMapTrack")
                    updateAMapTrack()
                }
            } else {
                getTrackInfo()
            }
        }
    }

    /**
     * orderId is captured here and passed to BindTrackSubscriber, so the cached entry names the
     * order the request was made for.
     */
    private fun getTrackInfo() {
        val currentUserId = MMKV.defaultMMKV().decodeString("userId")
        val orderId = order.orderId ?: ""
        ApiConfig.apiService.callWithParams(
            "tc/driverOrder/bindAmapTrack",
            mapOf("driverId" to currentUserId, "orderId" to orderId)
        )
            .applySchedulers()
            .subscribe(BindTrackSubscriber(true, this, this, this, orderId))
    }

    /**
     * A non-numeric id throws before mTrackParam is set and the exception is swallowed, so no
     * track starts. mTrackParam is kept so that onDestroy can stop the same track.
     */
    override fun initTrackInfo(serviceId: String, terminal: String, trackId: String) {
        try {
            val sid = serviceId.toLong()
            val tid = terminal.toLong()
            val param = TrackParam(sid, tid)
            param.setTrackId(trackId.toLong())
            mTrackParam = param
            aMapTrackClient.startTrack(param, onTrackLifecycleListener)
        } catch (e: Exception) {
        }
    }

    /**
     * One listener instance serves both the start and stop calls, so onDestroy stops gathering and
     * tracking with the same listener that started them.
     */
    private val onTrackLifecycleListener by lazy(TrackListenerProvider(this))

    /**
     * The ticker re-posts itself every second only while the state is 5. Once the state changes,
     * the next tick draws nothing and the chain ends. Returning true marks every message as
     * handled by this callback.
     */
    override fun handleMessage(msg: Message?): Boolean {
        when (msg?.what) {
            0 -> {
                if (order.state == 5) {
                    drawDriverMarker()
                    handler.sendEmptyMessageDelayed(0, 1000L)
                }
            }
        }
        return true
    }

    /**
     * Stops the ticker and unregisters from MApplication before stopping gather and track.
     * mTrackParam is cleared after stopTrack so the track is stopped once from here.
     */
    override fun onDestroy() {
        try {
            handler.removeMessages(0)
            val application = activity?.application
            if (application is MApplication) {
                application.removeLocationListener(this)
            }
            aMapTrackClient.stopGather(onTrackLifecycleListener)
            mTrackParam?.let {
                aMapTrackClient.stopTrack(it, onTrackLifecycleListener)
                mTrackParam = null
            }
        } catch (e: Exception) {
        }
        super.onDestroy()
    }
}
