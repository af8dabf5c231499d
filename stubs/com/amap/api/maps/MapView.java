// Stand-in for the AMap 3D map SDK (com.amap.api.maps, not served; renders nothing): a plain ViewGroup holding one AMap; the camera survives saved state.
package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

/**
 * Draws no map at all, unlike the SDK's MapView, which renders the map itself; as a FrameLayout it
 * only lays out child views added to it.
 */
public class MapView extends FrameLayout {
    private AMap map;
    private boolean resumed;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        BitmapDescriptorFactory.init(context);
    }

    public AMap getMap() {
        if (map == null) map = new AMap(this);
        return map;
    }

    public void onCreate(Bundle savedState) {
        if (savedState != null && savedState.containsKey("amap.zoom")) {
            getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(savedState.getDouble("amap.lat"), savedState.getDouble("amap.lng")),
                    savedState.getFloat("amap.zoom")));
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        CameraPosition p = getMap().getCameraPosition();
        outState.putDouble("amap.lat", p.target.latitude);
        outState.putDouble("amap.lng", p.target.longitude);
        outState.putFloat("amap.zoom", p.zoom);
    }

    public void onResume() { resumed = true; }
    public void onPause() { resumed = false; }
    public boolean isResumed() { return resumed; }

    public void onLowMemory() {
    }

    public void onDestroy() {
        resumed = false;
        if (map != null) map.clear();
    }
}
