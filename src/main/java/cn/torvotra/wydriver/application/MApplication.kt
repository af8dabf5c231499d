/*
 * At startup the application records itself as instance, initializes MMKV and Fresco, and starts
 * location updates. It also routes every socket line to the push listeners. Successful location
 * fixes update the shared lat and lng and then reach every registered location listener. The
 * socket is not opened here: it opens when a push listener is added, using the host and port
 * stored in the server setting.
 */
package cn.torvotra.wydriver.application

import android.os.Handler
import android.os.Looper
import cn.kt.baselib.BaseApplication
import cn.torvotra.wydriver.endpoint.ApiConfig
import cn.torvotra.wydriver.models.AppSetting
import cn.zmyf.netty.NettyClient
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationListener
import com.facebook.drawee.backends.pipeline.Fresco
import com.tencent.mmkv.MMKV

class MApplication : BaseApplication(), AMapLocationListener {
    val appSetting = ArrayList<AppSetting>()
    private val locationListeners = ArrayList<AMapLocationListener>()
    private val pushListeners = ArrayList<(String) -> Unit>()
    private val handler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * Created on the first startLocation call, with this application as its only listener; the
     * application then passes each fix on to the registered listeners.
     */
    private val locationClient by lazy { AMapLocationClient(this).apply { setLocationListener(this@MApplication) } }

    override fun onCreate() {
        super.onCreate()
        instance = this
        MMKV.initialize(this)
        Fresco.initialize(this)
        startLocation()
        // Lines arrive off the main thread, so each one is posted to the main looper. It is then
        // delivered to a copy of the list, so a listener may remove itself while being called.
        NettyClient.getInstance().setOnMessageListener { line -> handler.post { ArrayList(pushListeners).forEach { it(line) } } }
    }

    /** (Re)connects the push socket to the host and port of the current server setting. */
    private fun connectSocket() {
        NettyClient.getInstance().connect(ApiConfig.getSocketServer(), ApiConfig.getSocketPort())
    }

    fun startLocation() {
        locationClient.startLocation()
    }

    override fun onLocationChanged(location: AMapLocation?) {
        // A null fix or a failed one (non-zero errorCode) is dropped. lat and lng then keep the
        // last good position, or 0.0 if no fix has arrived yet.
        if (location == null || location.errorCode != 0) return
        lat = location.latitude
        lng = location.longitude
        ArrayList(locationListeners).forEach { it.onLocationChanged(location) }
    }

    fun addLocationListener(l: AMapLocationListener) {
        // A duplicate registration is ignored here. addPushListener has no such check, so a lambda
        // added there twice hears each line twice.
        if (!locationListeners.contains(l)) locationListeners.add(l)
    }

    fun removeLocationListener(l: AMapLocationListener) {
        locationListeners.remove(l)
    }

    /** [l] hears every pushed line, on the main thread. */
    fun addPushListener(l: (String) -> Unit) {
        pushListeners.add(l)
        // Connects on the first listener, and again whenever a listener is added while the socket
        // is down.
        if (!NettyClient.getInstance().isConnected()) connectSocket()
    }

    fun removePushListener(l: (String) -> Unit) {
        pushListeners.remove(l)
    }

    companion object {
        lateinit var instance: MApplication
        var lat = 0.0
        var lng = 0.0
        private var encryptEnabled = false

        /** The server's signOpen flag; when on, request bodies are signed. */
        fun setEncryptEnabled(open: Boolean) {
            encryptEnabled = open
        }

        fun isEncryptEnabled(): Boolean = encryptEnabled
    }
}
