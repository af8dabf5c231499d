// Stand-in for the AMap location SDK (com.amap.api.location, not served; device location): reads android.location.LocationManager and hands each fix to the listeners on the main thread.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AMapLocationClient {
    private final LocationManager manager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AMapLocationListener> listeners = new CopyOnWriteArrayList<>();
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocation last;
    private boolean started;

    private final LocationListener systemListener = new LocationListener() {
        // Passes the platform's coordinates on unchanged, unlike AMap, which returns GCJ-02
        // coordinates within China.
        public void onLocationChanged(Location location) { deliver(new AMapLocation(location)); }
        public void onStatusChanged(String provider, int status, Bundle extras) { }
        public void onProviderEnabled(String provider) { }
        public void onProviderDisabled(String provider) { }
    };

    public AMapLocationClient(Context context) {
        manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationOption(AMapLocationClientOption option) { this.option = option; }
    public void setLocationListener(AMapLocationListener listener) { listeners.add(listener); }
    public void unRegisterLocationListener(AMapLocationListener listener) { listeners.remove(listener); }
    public AMapLocation getLastKnownLocation() { return last; }
    public boolean isStarted() { return started; }

    private List<String> providers() {
        List<String> wanted = new ArrayList<>();
        AMapLocationClientOption.AMapLocationMode mode = option.getLocationMode();
        if (mode != AMapLocationClientOption.AMapLocationMode.Battery_Saving) wanted.add(LocationManager.GPS_PROVIDER);
        if (mode != AMapLocationClientOption.AMapLocationMode.Device_Sensors) wanted.add(LocationManager.NETWORK_PROVIDER);
        wanted.retainAll(manager.getAllProviders());
        if (wanted.isEmpty() && manager.getAllProviders().contains(LocationManager.PASSIVE_PROVIDER))
            wanted.add(LocationManager.PASSIVE_PROVIDER);
        return wanted;
    }

    public void startLocation() {
        stopLocation();
        started = true;
        try {
            Location newest = null;
            for (String p : providers()) {
                manager.requestLocationUpdates(p, option.getInterval(), 0f, systemListener, Looper.getMainLooper());
                Location l = manager.getLastKnownLocation(p);
                if (l != null && (newest == null || l.getTime() > newest.getTime())) newest = l;
            }
            if (newest != null) {
                final AMapLocation first = new AMapLocation(newest);
                handler.post(() -> { if (started) deliver(first); });
            }
        } catch (SecurityException e) {
            final AMapLocation error = new AMapLocation("lbs", 12, "缺少定位权限");
            handler.post(() -> { for (AMapLocationListener l : listeners) l.onLocationChanged(error); });
        }
    }

    private void deliver(AMapLocation location) {
        last = location;
        if (option.isOnceLocation()) stopLocation();
        for (AMapLocationListener l : listeners) l.onLocationChanged(location);
    }

    public void stopLocation() {
        started = false;
        manager.removeUpdates(systemListener);
    }

    public void onDestroy() {
        stopLocation();
        listeners.clear();
    }
}
