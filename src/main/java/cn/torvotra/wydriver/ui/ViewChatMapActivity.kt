/*
 * Shows a location received in chat. It reads the latLng and address extras and centers the map on
 * the point at zoom 16 with a marker. Each lifecycle call is forwarded to the MapView, which needs
 * them to manage its own state.
 */
package cn.torvotra.wydriver.ui

import android.os.Bundle
import cn.torvotra.wydriver.R
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.gone
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.MarkerOptions
import kotlinx.android.synthetic.main.activity_chat_map.*

/**
 * 查看聊天中的位置消息
 */
class ViewChatMapActivity : TitleActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_map)
        title = "查看位置"
        val latLng = intent.getParcelableExtra<LatLng>("latLng")
        mapView.onCreate(savedInstanceState)
        mapView.map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16f))
        mapView.map.addMarker(MarkerOptions().position(latLng))
        tv_address.text = intent.getStringExtra("address")
        // The layout is shared with the sending screen, and its send button has no use here.
        tv_send.gone()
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
        // The map is torn down before the activity's own onDestroy runs.
        mapView.onDestroy()
        super.onDestroy()
    }
}
