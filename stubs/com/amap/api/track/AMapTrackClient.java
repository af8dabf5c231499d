// Stand-in for the AMap track SDK (com.amap.api.track, not served; AMap track server): keeps the track/gather state and answers each call on the main thread
// (2005 track started, 2007 already started, 2010 gather started, 2009 already gathering; 2013/2014 stopped, -1 refused).
package com.amap.api.track;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AMapTrackClient {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int locationMode;
    private TrackParam trackParam;
    private boolean gathering;

    public AMapTrackClient(Context context) {
    }

    public void setLocationMode(int mode) { locationMode = mode; }
    public int getLocationMode() { return locationMode; }
    public TrackParam getTrackParam() { return trackParam; }
    public boolean isGathering() { return gathering; }

    /**
     * Binds no service and never contacts the track server, unlike the SDK; it only records the
     * param and posts the success codes, so every start succeeds.
     */
    public void startTrack(TrackParam param, OnTrackLifecycleListener listener) {
        handler.post(() -> {
            boolean already = trackParam != null;
            trackParam = param;
            listener.onBindServiceCallback(0, "绑定服务成功");
            listener.onStartTrackCallback(already ? 2007 : 2005, already ? "服务已启动" : "启动服务成功");
        });
    }

    public void startGather(OnTrackLifecycleListener listener) {
        handler.post(() -> {
            if (trackParam == null) {
                listener.onStartGatherCallback(-1, "轨迹服务未启动");
            } else {
                boolean already = gathering;
                gathering = true;
                listener.onStartGatherCallback(already ? 2009 : 2010, already ? "定位采集已开启" : "定位采集开启成功");
            }
        });
    }

    public void stopGather(OnTrackLifecycleListener listener) {
        handler.post(() -> {
            gathering = false;
            listener.onStopGatherCallback(2013, "定位采集停止成功");
        });
    }

    public void stopTrack(TrackParam param, OnTrackLifecycleListener listener) {
        handler.post(() -> {
            gathering = false;
            trackParam = null;
            listener.onStopTrackCallback(2014, "服务停止成功");
        });
    }
}
