// Stand-in for the AMap 3D map SDK (com.amap.api.maps, not served; renders nothing): the map model behind a MapView: camera, markers, lines, own-location style.
package com.amap.api.maps;

import android.view.View;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import java.util.ArrayList;
import java.util.List;

public final class AMap {
    private final View view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private LatLng target = new LatLng(39.90923, 116.397428);
    private float zoom = 10f;
    private MyLocationStyle myLocationStyle = new MyLocationStyle();
    private boolean myLocationEnabled;

    AMap(View view) {
        this.view = view;
    }

    public UiSettings getUiSettings() { return uiSettings; }
    public MyLocationStyle getMyLocationStyle() { return myLocationStyle; }
    public void setMyLocationStyle(MyLocationStyle style) { myLocationStyle = style; }
    public boolean isMyLocationEnabled() { return myLocationEnabled; }
    /**
     * Only stores the flag. No location dot is drawn and no locating starts, unlike AMap.
     */
    public void setMyLocationEnabled(boolean enabled) { myLocationEnabled = enabled; }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(target, zoom);
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) target = update.target;
        if (update.zoom != null) zoom = clampZoom(update.zoom);
        if (update.bounds != null) fitBounds(update.bounds, update.padding);
    }

    /**
     * Moves the camera at once, unlike AMap, which animates it over time.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    private static float clampZoom(float z) {
        return Math.max(3f, Math.min(20f, z));
    }

    private static double mercatorY(double lat) {
        double s = Math.sin(Math.toRadians(lat));
        return Math.log((1 + s) / (1 - s)) / 2;
    }

    private void fitBounds(LatLngBounds b, int padding) {
        double south = mercatorY(b.southwest.latitude), north = mercatorY(b.northeast.latitude);
        double centerLat = Math.toDegrees(Math.atan(Math.sinh((south + north) / 2)));
        target = new LatLng(centerLat, (b.southwest.longitude + b.northeast.longitude) / 2);
        int w = view.getWidth() - 2 * padding, h = view.getHeight() - 2 * padding;
        if (w <= 0 || h <= 0) return;
        double lngSpan = b.northeast.longitude - b.southwest.longitude, ySpan = north - south;
        double zx = lngSpan > 0 ? Math.log(w * 360.0 / (256 * lngSpan)) / Math.log(2) : 20;
        double zy = ySpan > 0 ? Math.log(h * 2 * Math.PI / (256 * ySpan)) / Math.log(2) : 20;
        zoom = clampZoom((float) Math.min(zx, zy));
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline line = new Polyline(polylines, options);
        polylines.add(line);
        return line;
    }

    /**
     * Returns every marker, unlike AMap, which returns only those in the visible map area.
     */
    public List<Marker> getMapScreenMarkers() {
        return new ArrayList<>(markers);
    }

    public void clear() {
        markers.clear();
        polylines.clear();
    }
}
