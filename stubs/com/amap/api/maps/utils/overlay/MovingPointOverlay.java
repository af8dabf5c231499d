// Stand-in for the AMap 3D map SDK (com.amap.api.maps, not served; renders nothing): moves a marker along points (only declared by the callers).
package com.amap.api.maps.utils.overlay;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.Marker;

/**
 * Stores both arguments; never moves the marker.
 */
public class MovingPointOverlay {
    private final AMap map;
    private final Marker marker;

    public MovingPointOverlay(AMap map, Marker marker) {
        this.map = map;
        this.marker = marker;
    }
}
