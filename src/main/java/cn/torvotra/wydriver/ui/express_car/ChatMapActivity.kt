/*
 * Lets the user send the current position in chat. The point is taken once from the last fix
 * stored in MApplication and shown on the map. Its label starts as the coordinates, and a Geocoder
 * lookup replaces it with a street address when one is found. Send returns the point and the label
 * as the result, unless no fix has arrived yet.
 */
package cn.torvotra.wydriver.ui.express_car

import android.app.Activity
import android.content.Intent
import android.location.Geocoder
import android.os.Bundle
import android.widget.Toast
import cn.torvotra.wydriver.R
import cn.torvotra.wydriver.application.MApplication
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.autoDispose
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.MarkerOptions
import io.reactivex.Flowable
import kotlinx.android.synthetic.main.activity_chat_map.*

/**
 * 聊天发送当前位置，返回 latitude/longitude/address
 */
class ChatMapActivity : TitleActivity() {
    // Captured on first use, so fixes that arrive later do not move the point.
    private val latLng by lazy { LatLng(MApplication.lat, MApplication.lng) }
    private var address = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_map)
        title = "发送位置"
        mapView.onCreate(savedInstanceState)
        mapView.map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16f))
        mapView.map.addMarker(MarkerOptions().position(latLng))
        // The fallback label: 31.2304, 121.4737 gives "31.230400,121.473700".
        address = String.format("%.6f,%.6f", latLng.latitude, latLng.longitude)
        tv_address.text = address
        Flowable.fromCallable {
            // When the geocoder finds nothing, the coordinate label stays.
            Geocoder(this).getFromLocation(latLng.latitude, latLng.longitude, 1)?.firstOrNull()?.getAddressLine(0) ?: address
        }.applySchedulers().subscribe({
            address = it
            tv_address.text = it
        }, { it.printStackTrace() }).autoDispose(this)
        tv_send.setOnClickListener {
            // 0.0,0.0 is MApplication's starting value, meaning no good fix has arrived.
            if (latLng.latitude == 0.0 && latLng.longitude == 0.0) {
                Toast.makeText(this, "暂未获取到当前位置", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // If the lookup has not finished, the coordinate label is sent as the address.
            setResult(Activity.RESULT_OK, Intent().putExtra("latitude", latLng.latitude)
                .putExtra("longitude", latLng.longitude).putExtra("address", address))
            finish()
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

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        mapView.onDestroy()
        super.onDestroy()
    }
}
