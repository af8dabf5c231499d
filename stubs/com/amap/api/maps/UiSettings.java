// Stand-in for the AMap 3D map SDK (com.amap.api.maps, not served; renders nothing): the map's control and gesture switches.
package com.amap.api.maps;

public final class UiSettings {
    private boolean zoomControlsEnabled = true, rotateGesturesEnabled = true, tiltGesturesEnabled = true;
    private boolean zoomInByScreenCenter, gestureScaleByMapCenter;

    public boolean isZoomControlsEnabled() { return zoomControlsEnabled; }
    /**
     * Only records the flag for its getter; the AMap SDK instead shows or hides the map's zoom
     * buttons.
     */
    public void setZoomControlsEnabled(boolean b) { zoomControlsEnabled = b; }
    public boolean isRotateGesturesEnabled() { return rotateGesturesEnabled; }
    public void setRotateGesturesEnabled(boolean b) { rotateGesturesEnabled = b; }
    public boolean isTiltGesturesEnabled() { return tiltGesturesEnabled; }
    public void setTiltGesturesEnabled(boolean b) { tiltGesturesEnabled = b; }
    public boolean isZoomInByScreenCenter() { return zoomInByScreenCenter; }
    public void setZoomInByScreenCenter(boolean b) { zoomInByScreenCenter = b; }
    public boolean isGestureScaleByMapCenter() { return gestureScaleByMapCenter; }
    public void setGestureScaleByMapCenter(boolean b) { gestureScaleByMapCenter = b; }
}
