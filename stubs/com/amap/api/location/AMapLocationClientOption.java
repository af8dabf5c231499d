// Stand-in for the AMap location SDK (com.amap.api.location, not served; device location): how the client locates.
package com.amap.api.location;

public class AMapLocationClientOption {
    public enum AMapLocationMode { Battery_Saving, Device_Sensors, Hight_Accuracy }

    private AMapLocationMode locationMode = AMapLocationMode.Hight_Accuracy;
    private long interval = 2000L;
    private boolean onceLocation;
    private boolean needAddress = true;

    public AMapLocationMode getLocationMode() { return locationMode; }
    public long getInterval() { return interval; }
    public boolean isOnceLocation() { return onceLocation; }
    /**
     * The client here never reads this, so no fix carries an address, unlike AMap when it is set.
     */
    public boolean isNeedAddress() { return needAddress; }

    public AMapLocationClientOption setLocationMode(AMapLocationMode mode) {
        locationMode = mode;
        return this;
    }

    public AMapLocationClientOption setInterval(long interval) {
        this.interval = interval;
        return this;
    }

    public AMapLocationClientOption setOnceLocation(boolean once) {
        onceLocation = once;
        return this;
    }

    public AMapLocationClientOption setNeedAddress(boolean need) {
        needAddress = need;
        return this;
    }
}
