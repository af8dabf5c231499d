// Stand-in for the AMap search SDK (com.amap.api.services, not served; AMap server): drive routes computed on the device as one straight-line step (haversine metres, fixed speed).
package com.amap.api.services.route;

import android.content.Context;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RouteSearch {
    public static final int DrivingDefault = 0;

    private static final double EARTH_RADIUS_M = 6371000.0;
    private static final double SPEED_M_PER_S = 40 / 3.6;

    public RouteSearch(Context context) {
    }

    public static class FromAndTo {
        private final LatLonPoint from;
        private final LatLonPoint to;

        public FromAndTo(LatLonPoint from, LatLonPoint to) {
            this.from = from;
            this.to = to;
        }

        public LatLonPoint getFrom() { return from; }
        public LatLonPoint getTo() { return to; }
    }

    public static class DriveRouteQuery {
        private final FromAndTo fromAndTo;
        private final int mode;
        private final List<LatLonPoint> passedByPoints;
        private final List<List<LatLonPoint>> avoidpolygons;
        private final String avoidRoad;

        public DriveRouteQuery(FromAndTo fromAndTo, int mode, List<LatLonPoint> passedByPoints,
                               List<List<LatLonPoint>> avoidpolygons, String avoidRoad) {
            this.fromAndTo = fromAndTo;
            this.mode = mode;
            this.passedByPoints = passedByPoints;
            this.avoidpolygons = avoidpolygons;
            this.avoidRoad = avoidRoad;
        }

        public FromAndTo getFromAndTo() { return fromAndTo; }
        public int getMode() { return mode; }
        public List<LatLonPoint> getPassedByPoints() { return passedByPoints; }
        public List<List<LatLonPoint>> getAvoidpolygons() { return avoidpolygons; }
        public String getAvoidRoad() { return avoidRoad; }
    }

    static double distance(LatLonPoint a, LatLonPoint b) {
        double dLat = Math.toRadians(b.getLatitude() - a.getLatitude());
        double dLng = Math.toRadians(b.getLongitude() - a.getLongitude());
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a.getLatitude()))
                * Math.cos(Math.toRadians(b.getLatitude())) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1.0, Math.sqrt(h)));
    }

    /**
     * Works from the query alone and needs no network: from, each pass-by point and to are joined
     * by straight haversine legs, and mode, avoid polygons and avoid road are ignored, unlike the
     * SDK, which asks AMap's route server for road paths. At 40/3.6 m/s, 1000 m gives
     * Math.round(90.0) = 90 s.
     */
    public DriveRouteResult calculateDriveRoute(DriveRouteQuery query) throws AMapException {
        if (query == null || query.getFromAndTo() == null || query.getFromAndTo().getFrom() == null
                || query.getFromAndTo().getTo() == null) throw new AMapException("无效的参数 - IllegalArgumentException");
        List<LatLonPoint> line = new ArrayList<>();
        line.add(query.getFromAndTo().getFrom());
        if (query.getPassedByPoints() != null) line.addAll(query.getPassedByPoints());
        line.add(query.getFromAndTo().getTo());
        double metres = 0;
        for (int i = 1; i < line.size(); i++) metres += distance(line.get(i - 1), line.get(i));
        long seconds = Math.round(metres / SPEED_M_PER_S);
        DriveStep step = new DriveStep(line, (float) metres, seconds, "沿直线行驶" + Math.round(metres) + "米");
        DrivePath path = new DrivePath((float) metres, seconds, Collections.singletonList(step));
        return new DriveRouteResult(Collections.singletonList(path), line.get(0), line.get(line.size() - 1));
    }
}
