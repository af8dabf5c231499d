// Stand-in for the AMap 3D map SDK (com.amap.api.maps, not served; renders nothing): a marker kept by its map.
package com.amap.api.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> owner;
    private LatLng position;
    private BitmapDescriptor icon;
    private final float anchorU, anchorV;
    private final String title;
    private boolean clickable = true, visible = true;
    private float zIndex;

    public Marker(List<Marker> owner, MarkerOptions o) {
        this.owner = owner;
        position = o.position;
        icon = o.icon;
        anchorU = o.anchorU;
        anchorV = o.anchorV;
        title = o.title;
    }

    public LatLng getPosition() { return position; }
    public void setPosition(LatLng position) { this.position = position; }
    public BitmapDescriptor getIcon() { return icon; }
    public void setIcon(BitmapDescriptor icon) { this.icon = icon; }
    public float getAnchorU() { return anchorU; }
    public float getAnchorV() { return anchorV; }
    public String getTitle() { return title; }
    public boolean isClickable() { return clickable; }
    public void setClickable(boolean clickable) { this.clickable = clickable; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public float getZIndex() { return zIndex; }

    public boolean isRemoved() {
        return !owner.contains(this);
    }

    public void setToTop() {
        for (Marker m : owner) if (m != this) zIndex = Math.max(zIndex, m.zIndex + 1);
    }

    public void remove() {
        owner.remove(this);
    }
}
