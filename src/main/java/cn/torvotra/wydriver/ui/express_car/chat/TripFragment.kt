/*
 * Runs a driver's trip screen for a group of ride orders: it shows a map with driver, pickup and
 * destination markers and a driving route, and moves the current order through states 3 to 7 each
 * time the driver swipes the sliding button. onFirstVisibleToUser sets up the map and listeners,
 * then picks the current `order` from `pOrder.orderList` and calls refreshUI, which redraws
 * markers and the route for that state. Each swipe posts the order id to a server endpoint and
 * passes the response to a subscriber built with this fragment. Location fixes from the
 * application re-plan the route and are sent over NettyClient. While waiting for a passenger
 * (state 5), a Handler redraws a wait timer every second. In state 7, location tracking starts
 * using ids cached in MMKV or fetched from the server.
 */
package cn.torvotra.wydriver.ui.express_car.chat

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
import cn.torvotra.wydriver.R
import cn.torvotra.wydriver.application.MApplication
import cn.torvotra.wydriver.endpoint.ApiConfig
import cn.torvotra.wydriver.models.Order
import cn.torvotra.wydriver.models.TripOrder
import cn.torvotra.wydriver.ui.express_car.OrderDetailActivity
import cn.torvotra.wydriver.ui.common.dialog.NaviDialog
import cn.torvotra.wydriver.ui.taxi.trip.ArriveDepAddressSubscriber
import cn.torvotra.wydriver.ui.taxi.trip.BaseTripFragment
import cn.torvotra.wydriver.ui.taxi.trip.BindTrackSubscriber
import cn.torvotra.wydriver.ui.taxi.trip.ConfirmOnCarSubscriber
import cn.torvotra.wydriver.ui.taxi.trip.GpsDialogCallback
import cn.torvotra.wydriver.ui.taxi.trip.RouteFlatMapper
import cn.torvotra.wydriver.ui.taxi.trip.StartTripSubscriber
import cn.torvotra.wydriver.ui.taxi.trip.ToDepAddressSubscriber
import cn.torvotra.wydriver.ui.taxi.trip.TrackListenerProvider
import cn.torvotra.wydriver.ui.user.dialogs.ClearConfirmDialog
import cn.torvotra.wydriver.utils.toRequestBody
import cn.kt.baselib.utils.autoDispose
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.invisible
import cn.kt.baselib.utils.ioScheduler
import cn.kt.baselib.utils.toLocalTime
import cn.kt.baselib.utils.visible
import cn.map.amaplib.overlay.DrivingRouteOverlay
import cn.zmyf.netty.NettyClient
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
import com.amap.api.services.route.DriveRouteResult
import com.amap.api.services.route.RouteSearch
import com.amap.api.track.AMapTrackClient
import com.amap.api.track.TrackParam
import com.tencent.mmkv.MMKV
import io.reactivex.Flowable
import io.reactivex.subscribers.DisposableSubscriber
import kotlinx.android.synthetic.main.fragment_ec_trip.*
import org.jetbrains.anko.dip
import org.jetbrains.anko.support.v4.withArguments
import org.json.JSONObject

class TripFragment : BaseTripFragment(), Handler.Callback, AMapLocationListener {

    /**
     * The cast throws if the "data" argument is missing or isn't a TripOrder, so build this
     * fragment through newInstance().
     */
    private val pOrder by lazy {
        arguments?.getSerializable("data") as TripOrder
    }

    private val aMap by lazy {
        mapView.map
    }
    private var mMarker: Marker? = null
    private var mStartMarker: Marker? = null
    private var mEndMarker: Marker? = null
    private var drivingRouteOverlay: DrivingRouteOverlay? = null
    /**
     * Epoch millis when the wait for the current passenger began; 0 means the wait has not started
     * yet, and drawDriverMarker sets it on its first state-5 draw.
     */
    private var waitStartTime = 0L
    /**
     * Sends messages to handleMessage on this fragment; message 0 drives the one-second wait-timer
     * redraw.
     */
    private val handler by lazy {
        Handler(this)
    }
    private var moveMarker: MovingPointOverlay? = null

    override var lastUploadTime:Long = 0
    /**
     * Saved state is kept here because the map view is created only in onFirstVisibleToUser, not
     * in onCreate.
     */
    var bundle: Bundle? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bundle = savedInstanceState
    }

    companion object {
        /**
         * Stores the order under "data", which is the key pOrder reads back, and marks the
         * fragment visible from the start.
         */
        fun newInstance(order: TripOrder): TripFragment {
            val fragment = TripFragment()
            fragment.withArguments("data" to order)
            fragment.userVisibleHint = true
            return fragment
        }
    }

    override fun contentViewId(): Int {
        return R.layout.fragment_ec_trip
    }

    override fun onFirstVisibleToUser() {
        // The map view must receive onCreate before aMap, which is read lazily from mapView.map,
        // is configured below.
        mapView.onCreate(bundle)
        aMap.uiSettings.isZoomControlsEnabled = false
        aMap.uiSettings.isRotateGesturesEnabled = false
        aMap.uiSettings.isTiltGesturesEnabled = false
        aMap.uiSettings.setZoomInByScreenCenter(true)
        aMap.uiSettings.isGestureScaleByMapCenter = true
        aMap.moveCamera(CameraUpdateFactory.zoomTo(15f))
        val myLocationStyle = MyLocationStyle()//初始化定位蓝点样式类
        // The stroke and fill of the built-in location circle are transparent, and the icon comes
        // from trans_icon; position refreshes every 5000 ms.
        myLocationStyle.strokeColor(Color.TRANSPARENT)
        myLocationStyle.radiusFillColor(Color.TRANSPARENT)
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.mipmap.trans_icon))
        myLocationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATION_ROTATE)
        myLocationStyle.interval(5000)
        aMap.setMyLocationStyle(myLocationStyle)
        aMap.isMyLocationEnabled = true
        tv_request_location.setOnClickListener {
            aMap.moveCamera(CameraUpdateFactory.newLatLng(LatLng(MApplication.lat, MApplication.lng)))
        }

        //导航
        tv_navi.setOnClickListener {
            // Only state 4 (navigating to the pickup point) and state 7 (navigating to the
            // destination) open the navigation dialog. States 3, 5 and 6 show a hint instead, and
            // any other state does nothing.
            when (order.state) {
                3 -> {
                    Toast.makeText(requireActivity(), "请先点击出发前往预约地点,再开始导航", Toast.LENGTH_SHORT).show()
                }
                4 -> {
                    // A latitude or longitude of exactly 0.0 is treated as a missing coordinate,
                    // and no dialog is opened.
                    if (order.depLat == 0.0 || order.depLon == 0.0) {
                        Toast.makeText(requireActivity(), "预约地点异常，无法导航", Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }
                    startNavi(LatLng(MApplication.lat, MApplication.lng), LatLng(order.depLat
                            ?: 0.0, order.depLon ?: 0.0), order.depAddress ?: "终点")
                }
                5 -> {
                    Toast.makeText(requireActivity(), "请确认已接到乘客,再开始导航", Toast.LENGTH_SHORT).show()
                }
                6 -> {
                    Toast.makeText(requireActivity(), "请开始行程,再开始导航", Toast.LENGTH_SHORT).show()
                }
                7 -> {
                    if (order.destLat == 0.0 || order.destLon == 0.0) {
                        Toast.makeText(requireActivity(), "终点坐标异常，无法导航", Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }
                    startNavi(LatLng(MApplication.lat, MApplication.lng), LatLng(order.destLat
                            ?: 0.0, order.destLon ?: 0.0), order.destAddress ?: "终点")
                }
            }
        }

        //滑动
        slidingButton.setOnSwipeListener {
            // GPS must be on before any state change; each state from 3 to 7 calls exactly one
            // server step, and other states ignore the swipe.
            if (isGpsOpen()) {
                when (order.state) {
                    3 -> {
                        toDepAddress()
                    }
                    4 -> {
                        arriveDepAddress()
                    }
                    5 -> {
                        confirmOnCar()
                    }
                    6 -> {
                        startTrip()
                    }
                    7 -> {
                        endTrip()
                    }
                }
            } else {
                showOpenGpsDialog()
            }
        }
        //注册位置监听
        if (activity?.application is MApplication) {
            (activity?.application as MApplication).run {
                // A lat or lng of 0.0 means the application has no fix yet, so location is started
                // instead of moving the camera.
                addLocationListener(this@TripFragment)
                if (MApplication.lat != 0.0 && MApplication.lng != 0.0) {
                    aMap.moveCamera(CameraUpdateFactory.newLatLng(LatLng(MApplication.lat, MApplication.lng)))
                } else {
                    startLocation()
                }
            }
        }
        //获取当前状态的订单
        pOrder.orderList?.run {
            // The first order in list order whose state (null counted as 0) is below 8 becomes
            // current. For states [8, 5, 3], index 1 is chosen, with state 5. If none qualifies,
            // `order` stays the empty default and refreshUI is not called.
            var index = -1
            for (i in 0 until size) {
                val element = get(i)
                val state = element.state ?: 0
                if (state < 8) {
                    index = i
                    break
                }
            }
            if (index != -1) {
                order = pOrder.orderList?.get(index) ?: Order()
                refreshUI()
            }
        }
    }

    /**
     * The wait timer is reset only when a different order id arrives, so refreshing the same order
     * keeps its running wait time.
     */
    fun updateOrder(order: Order) {
        // Another passenger's wait starts afresh rather than from the last passenger's start.
        if (order.id != this.order.id) waitStartTime = 0L
        this.order = order
        refreshUI()
    }

    /**
     * Current order within pOrder; it is an empty Order() until one is selected.
     */
    override var order: Order = Order()

    private fun isGpsOpen(): Boolean {
        // Throws if the fragment is not attached, because of `context!!`.
        val locationManager = context!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    private fun showOpenGpsDialog() {
        val dialog = ClearConfirmDialog()
        dialog.withArguments("msg" to "为保证更好的为客户服务，请确认已打开设备的GPS!")
        dialog.setCallback(GpsDialogCallback.instance)
        dialog.show(childFragmentManager, "cd")
    }

    /**
     * Resets the button and the "got passenger" label, then configures the map and button text for
     * the current state. It always finishes by redrawing the driver marker and calling
     * OrderDetailActivity.refreshUI(false) when hosted there.
     */
    override fun refreshUI() {
        slidingButton.visible()
        tv_got_passenger.gone()
        when (order.state) {
            3 -> {
                slidingButton.setText("出发前往预约地点")
                drawStartMarker()
                val startLatLng = LatLng(order.depLat
                        ?: 0.0, order.depLon ?: 0.0)
                val endLatLng = LatLng(MApplication.lat, MApplication.lng)
                // Frames the pickup point and the driver's position with 120 dp padding.
                changeMapBounds(startLatLng, endLatLng, 120)
                routePath()
            }
            4 -> {
                slidingButton.setText("到达预约地点")
                drawStartMarker()
                routePath()
            }
            5 -> {
                drivingRouteOverlay?.removeFromMap()
                slidingButton.setText("接到该乘客")
                mStartMarker?.remove()
                mStartMarker = null
                // Starts the timer loop; handleMessage reposts message 0 every second while the
                // state stays 5.
                handler.sendEmptyMessage(0)
            }
            6 -> {
                drivingRouteOverlay?.removeFromMap()
                // Stops the wait-timer loop left over from state 5.
                handler.removeMessages(0)
                mStartMarker?.remove()
                mStartMarker = null
                pOrder.orderList?.run {
                    // If any order in the group is still below state 6 (null counted as 0), others
                    // still need pickup, so the swipe is hidden and tv_got_passenger is shown.
                    // States [6, 5] hide it; states [6, 6] show "开始行程". The list is replaced by
                    // onParentOrderChanged.
                    if (filterNot {
                                (it.state ?: 0) >= 6
                            }.isNotEmpty()) {
                        slidingButton.invisible()
                        tv_got_passenger.visible()
                    } else {
                        slidingButton.setText("开始行程")
                    }
                }
            }
            7 -> {
                mStartMarker?.remove()
                drawEndMarker()
                slidingButton.setText("送达该乘客")
                routePath()
                // Switches track gathering to device-sensor mode before the track is started or
                // resumed.
                aMapTrackClient.setLocationMode(AMapLocationClientOption.AMapLocationMode.Device_Sensors.ordinal)
                updateAMapTrack()
            }
        }
        drawDriverMarker()
        if (activity is OrderDetailActivity) {
            (activity as OrderDetailActivity).refreshUI(false)
        }
    }

    private fun drawStartMarker() {
        // The start marker is created once and reused; only its icon and position change between
        // calls.
        if (mStartMarker == null) {
            val options = MarkerOptions()
            options.anchor(0.5f, 0.75f)
            mStartMarker = aMap.addMarker(options)
        }

        // States above 6 get a pin labelled with the pickup address; states up to 6 get the plain
        // booking pin.
        if ((order.state ?: 0) > 6) {
            val view = layoutInflater.inflate(R.layout.view_map_pin, null)
            val textView = view.findViewById<TextView>(R.id.tv_content)
            textView.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.pin_start, 0, 0)
            textView.text = order.depAddress
            mStartMarker?.setIcon(BitmapDescriptorFactory.fromView(view))
        } else {
            mStartMarker?.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.booking_pin))
        }
        mStartMarker?.position = LatLng(order.depLat ?: 0.0, order.depLon ?: 0.0)
        mStartMarker?.isClickable = false
    }

    /**
     * Refills the existing list in place, so pOrder keeps the same list object. A null orderList
     * stays null, and the current `order` is not reselected.
     */
    fun onParentOrderChanged(order: TripOrder) {
        pOrder.orderList?.clear()
        pOrder.orderList?.addAll(order.orderList ?: listOf())
        refreshUI()
    }

    /**
     * Removes any earlier end marker and adds a new one on each call, so only one destination pin
     * remains.
     */
    private fun drawEndMarker() {
        mEndMarker?.remove()
        val options = MarkerOptions()
        val view = layoutInflater.inflate(R.layout.view_map_pin, null)
        val textView = view.findViewById<TextView>(R.id.tv_content)
        textView.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.pin_end, 0, 0)
        textView.text = order.destAddress
        options.icon(BitmapDescriptorFactory.fromView(view))
        options.position(LatLng(order.destLat ?: 0.0, order.destLon ?: 0.0))
        options.anchor(0.5f, 0.5f)
        mEndMarker = aMap.addMarker(options)
        mEndMarker?.isClickable = false
    }

    /**
     * Without a route result, distance and duration default to 0, so the label shows 0.0 km until
     * routePath delivers real values. A new label view is inflated on every call.
     */
    private fun drawDriverMarker(distance: Float = 0f, duration: Long = 0L) {
        val latLng = LatLng(MApplication.lat, MApplication.lng)
        if (mMarker == null) {
            val options = MarkerOptions()
            options.anchor(0.5f, 0.75f)
            mMarker = aMap.addMarker(options)
        }
        val view = layoutInflater.inflate(R.layout.view_map_driver_marker, null)
        val textView = view.findViewById<TextView>(R.id.tv_content)

        when (order.state) {
            4, 3 -> {
                // Distance is in metres; 2350f becomes "2.4".
                textView.text = String.format("距预约点约%.1f公里", distance / 1000)
            }
            5 -> {

                // A wait start sent by the server replaces the locally recorded start.
                if(!order.waitTimeDriver.isNullOrEmpty()){
                    this.waitStartTime = order.waitTimeDriver!!.toLocalTime()
                }

                var time = System.currentTimeMillis()
                // seconds elapsed since the driver started waiting
                var waited = 0L
                // On the first state-5 draw with no start yet, now becomes the start and 0 seconds
                // is shown.
                if(waitStartTime>0){
                    waited = (time-waitStartTime)/1000
                }else{
                    waitStartTime = time
                }
                // For example, 125 seconds waited is shown as 02:05.
                textView.text = String.format("您已等待%02d:%02d",waited/60,waited%60)
            }
            6 -> {
                textView.text = "已接到乘客，待出发"

            }
            7 -> {
                // Duration is in seconds and is divided as integers: 2350 m and 430 s give "2.4"
                // km and 7 minutes.
                textView.text = String.format("剩余约%.1f公里，预计还需%d分钟", distance / 1000, duration / 60)
            }
        }
        mMarker?.setIcon(BitmapDescriptorFactory.fromView(view))
        mMarker?.position = latLng
        mMarker?.isClickable = false
        mMarker?.setToTop()
    }

    /**
     * The padding is given in dp and converted to pixels for the camera update.
     */
    private fun changeMapBounds(startLatLng: LatLng, endLatLng: LatLng, offset: Int = 100) {
        val boundsBuilder = LatLngBounds.Builder()
        boundsBuilder.include(startLatLng)
        boundsBuilder.include(endLatLng)
        val bounds = boundsBuilder.build()
        aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, requireActivity().dip(offset)))
    }

    /**
     * The new route is added before the previous overlay is removed, then the field points to the
     * new one.
     */
    private fun drawDriveOverlay(path: DrivePath, startPoint: LatLonPoint, endPoint: LatLonPoint) {
        val drivingRouteOverlay = DrivingRouteOverlay(context, aMap, path, startPoint, endPoint)
        drivingRouteOverlay.setNodeIconVisible(false)
        drivingRouteOverlay.setColorfulLine(false)
        drivingRouteOverlay.addToMap()
        this.drivingRouteOverlay?.removeFromMap()
        this.drivingRouteOverlay = drivingRouteOverlay
    }

    private fun startNavi(startLatLng: LatLng, endLatLng: LatLng, endName: String) {
        val dialog = NaviDialog()
        dialog.withArguments("start" to startLatLng, "end" to endLatLng, "endName" to endName)
        dialog.show(childFragmentManager, "navi")
    }

    //网络
    private fun toDepAddress() {
        // The progress dialog cannot be dismissed by the user while the request is running.
        showDialog(cancelable = false)
        val params = hashMapOf<String, Any>()
        params["orderId"] = order.orderId ?: ""
        ApiConfig.apiService.postBody("ec/driverOrder/toDepAddress", toRequestBody(params))
                .defaultScheduler()
                .subscribe(ToDepAddressSubscriber(true, this, this, this,
                        this))
    }

    //到达预约地点
    private fun arriveDepAddress() {
        showDialog(cancelable = false)
        val params = hashMapOf<String, Any>()
        params["orderId"] = order.orderId ?: ""
        ApiConfig.apiService.postBody("ec/driverOrder/arriveDepAddress", toRequestBody(params))
                .defaultScheduler()
                .subscribe(ArriveDepAddressSubscriber(true, this, this, this,
                        this))
    }

    //上车
    private fun confirmOnCar() {
        showDialog(cancelable = false)
        val params = hashMapOf<String, Any>()
        params["orderId"] = order.orderId ?: ""
        ApiConfig.apiService.postBody("ec/driverOrder/confirmOnCar", toRequestBody(params))
                .defaultScheduler()
                .subscribe(ConfirmOnCarSubscriber(true, this, this, this,
                        this))
    }

    //开始行程
    private fun startTrip() {
        showDialog(cancelable = false)
        val params = hashMapOf<String, Any>()
        // Starting the trip sends the parent TripOrder's id, unlike the other steps, which send
        // the current order's orderId.
        params["orderId"] = pOrder.id ?: ""
        ApiConfig.apiService.postBody("ec/driverOrder/beganToTravel", toRequestBody(params))
                .defaultScheduler()
                .subscribe(StartTripSubscriber(true, this, this, this,
                        this))
    }

    //结束行程
    private fun endTrip() {
        showDialog(cancelable = false)
        val params = hashMapOf<String, Any>()
        params["orderId"] = order.orderId ?: ""
        ApiConfig.apiService.postBody("ec/driverOrder/completeTheTravel", toRequestBody(params))
                .defaultScheduler()
                .subscribe(EndTripSubscriber(true, this, this, this,
                        this))
    }

    /**
     * Only a message containing the cancellation text closes the host activity, with RESULT_OK.
     */
    override fun onOrderCanceled(msg: String?) {
        if (msg?.contains("订单已取消") == true) {
            activity?.setResult(Activity.RESULT_OK)
            activity?.finish()
        }
    }

    override fun onResume() {
        super.onResume()
        mapView.onResume()
    }

    override fun onPause() {
        super.onPause()
        mapView.onPause()
    }

    /**
     * Only request code 0 with RESULT_OK and non-null data is handled: the returned TripOrder and
     * "type" (default 0) go to OrderDetailActivity.batchArrived.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == 0) {
            if (data != null) {
                val tripOrder = data.getSerializableExtra("data") as TripOrder
                val type = data.getIntExtra("type", 0)
                if (activity is OrderDetailActivity) {
                    (activity as OrderDetailActivity).batchArrived(tripOrder, type)
                }
            }
        }
    }

    //路径规划
    private fun routePath() {
        val start = LatLonPoint(MApplication.lat, MApplication.lng)
        val routeSearch = RouteSearch(context)
        // States 3 and 4 route to the pickup point; every other state, including 6 and 7, routes
        // to the destination.
        val end: LatLonPoint = when (order.state) {
            4, 3 -> {
                LatLonPoint(order.depLat ?: 0.0, order.depLon ?: 0.0)
            }
            else -> {
                LatLonPoint(order.destLat ?: 0.0, order.destLon ?: 0.0)
            }
        }

        val driveRouteQuery = RouteSearch.DriveRouteQuery(RouteSearch.FromAndTo(start, end),
                RouteSearch.DrivingDefault, null, null, "")
        // Any route search still running is cancelled, so only the latest request can draw a
        // route.
        if (mDisposable != null && !mDisposable!!.isDisposed) {
            mDisposable!!.dispose()
        }
        mDisposable = object : DisposableSubscriber<DriveRouteResult>() {
            override fun onComplete() {
            }

            override fun onNext(driveRouteResult: DriveRouteResult?) {
                // Only the first path is drawn, and its distance and duration feed the driver
                // label.
                if (driveRouteResult?.paths != null && driveRouteResult.paths.isNotEmpty()) {
                    val drivePath = driveRouteResult.paths[0]
                    val distance = drivePath.distance
                    val duration = drivePath.duration
                    drawDriveOverlay(drivePath, start, end)
                    drawDriverMarker(distance, duration)
                }
            }

            override fun onError(t: Throwable?) {
                t?.printStackTrace()
            }
        }
        val subscriber = mDisposable as DisposableSubscriber<DriveRouteResult>
        // The route search runs on the IO scheduler through RouteFlatMapper, and its result is
        // delivered on the default scheduler. autoDispose ties the subscriber to this fragment.
        val flowable = Flowable.just(driveRouteQuery)
                .ioScheduler()
                .flatMap(RouteFlatMapper(routeSearch, driveRouteQuery))
                .defaultScheduler()
        flowable.subscribe(subscriber)
        subscriber.autoDispose(this)
    }

    /**
     * The route-search subscriber that is currently running, if any; routePath replaces it on each
     * call.
     */
    private var mDisposable: DisposableSubscriber<DriveRouteResult>? = null

    override fun onDestroyView() {
        // The map view is destroyed together with the fragment's view.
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

    private var lastLocation: AMapLocation? = null

    /**
     * In state 7, the first fix is always accepted, and later fixes replace lastLocation and
     * re-plan the route only when accuracy is 30 m or better. The upload always sends
     * lastLocation, so a poor fix resends the last accepted point. States 3, 4 and 6 re-plan on
     * every fix; other states only redraw the driver marker.
     */
    override fun onLocationChanged(location: AMapLocation?) {
        location ?: return
        when (order.state) {
            7 -> {
                if (lastLocation == null) {
                    lastLocation = location
                    routePath()
                } else {
                    if (location.accuracy <= 30) {
                        lastLocation = location
                        routePath()
                    }
                }
                uploadLocation(LatLng(lastLocation!!.latitude, lastLocation!!.longitude))
            }
            4, 3, 6 -> {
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
     * Builds a message with code "23" whose "data" field is itself a JSON string. The state field
     * is included only in state 7.
     */
    private fun uploadLocation(latLng: LatLng) {
        val map = hashMapOf<String, Any>()
        map["code"] = "23"
        val data = hashMapOf<String, Any?>()
        data["lat"] = latLng.latitude
        data["lon"] = latLng.longitude
        data["orderId"] = order.orderId
        data["moduleId"] = "2"
        if(order.state==7){
            data["state"] = 7
        }
        map["data"] = JSONObject(data).toString()
        NettyClient.getInstance().send(JSONObject(map).toString())
    }

    /**
     * Set while a track is running, so onDestroy can stop it.
     */
    private var mTrackParam: TrackParam? = null

    /**
     * Uses the application context, so the client does not hold on to the activity.
     */
    override val aMapTrackClient by lazy {
        AMapTrackClient(context!!.applicationContext)
    }

    private val onTrackLifecycleListener by lazy(TrackListenerProvider(this))

    /**
     * The cache holds "orderId;serviceId;terminalId;trackId". With "A1;10;20;30" and order A1,
     * tracking starts with 10, 20 and 30. A different order id clears the key and recurses once,
     * which then fetches new ids. Fewer than four parts also triggers a fetch.
     */
    private fun updateAMapTrack() {
        val aMapTrack = MMKV.defaultMMKV().decodeString("aMapTrack")
        if (aMapTrack.isNullOrEmpty()) {
            getTrackInfo()
        } else {
            val split = aMapTrack.split(";")
            if (split.size > 3) {
                if (split[0] == order.orderId && split[0].isNotEmpty()) {
                    initTrackInfo(split[1], split[2], split[3])
                } else {
                    MMKV.defaultMMKV().removeValueForKey("aMapTrack")
                    updateAMapTrack()
                }
            } else {
                getTrackInfo()
            }
        }
    }

    /**
     * The orderId is passed to BindTrackSubscriber together with the request for new track ids.
     */
    private fun getTrackInfo() {
        val driverId = MMKV.defaultMMKV().decodeString("userId")
        val orderId = order.orderId ?: ""
        ApiConfig.apiService.postForm("ec/driverOrder/bindAmapTrack", mapOf("driverId" to driverId, "orderId" to orderId))
                .defaultScheduler()
                .subscribe(BindTrackSubscriber(true, this, this, this, orderId))
    }

    /**
     * The ids are parsed as Long. Any parse or start failure is swallowed, and tracking does not
     * start.
     */
    override fun initTrackInfo(serviceId: String, terminalId: String, trackId: String) {
        try {
            mTrackParam = TrackParam(serviceId.toLong(), terminalId.toLong()).apply {
                setTrackId(trackId.toLong())
            }
            aMapTrackClient.startTrack(mTrackParam!!, onTrackLifecycleListener)
        } catch (e: Exception) {
        }
    }

    /**
     * Message 0 reschedules itself every 1000 ms only while the state is 5, so the loop ends on
     * its own after a state change. It always reports the message as handled.
     */
    override fun handleMessage(msg: Message?): Boolean {
        if (msg?.what == 0 && order.state == 5) {
            drawDriverMarker()
            handler.sendEmptyMessageDelayed(0, 1000)
        }
        return true
    }

    /**
     * Stops the timer, unregisters the location listener and stops gathering and tracking.
     * Exceptions are swallowed so that super.onDestroy still runs.
     */
    override fun onDestroy() {
        try {
            handler.removeMessages(0)
            if (activity?.application is MApplication) {
                (activity?.application as MApplication).removeLocationListener(this)
            }
            aMapTrackClient.stopGather(onTrackLifecycleListener)
            if (mTrackParam != null) {
                aMapTrackClient.stopTrack(mTrackParam, onTrackLifecycleListener)
                mTrackParam = null
            }
        } catch (e: Exception) {
        }
        super.onDestroy()
    }
}
