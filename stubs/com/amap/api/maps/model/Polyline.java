// Stand-in for the AMap 3D map SDK (com.amap.api.maps, not served; renders nothing): a line kept by its map.
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<Polyline> owner;
    private List<LatLng> points;
    private final List<Integer> colorValues;
    private final float width;
    private final int color;
    private boolean visible;

    public Polyline(List<Polyline> owner, PolylineOptions o) {
        this.owner = owner;
        points = new ArrayList<>(o.points);
        colorValues = new ArrayList<>(o.colorValues);
        width = o.width;
        color = o.color;
        visible = o.visible;
    }

    public List<LatLng> getPoints() { return points; }
    public void setPoints(List<LatLng> points) { this.points = new ArrayList<>(points); }
    public List<Integer> getColorValues() { return colorValues; }
    public float getWidth() { return width; }
    public int getColor() { return color; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }

    public void remove() {
        owner.remove(this);
    }
}
