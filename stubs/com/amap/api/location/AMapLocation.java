// Stand-in for the AMap location SDK (com.amap.api.location, not served; device location): one fix, an android.location.Location with an error code (0 = success).
package com.amap.api.location;

import android.location.Location;

/**
 * Lacks the address fields, such as getAddress, that AMap's class has.
 */
public class AMapLocation extends Location {
    private int errorCode;
    private String errorInfo = "success";

    public AMapLocation(Location l) {
        super(l);
    }

    public AMapLocation(String provider, int errorCode, String errorInfo) {
        super(provider);
        this.errorCode = errorCode;
        this.errorInfo = errorInfo;
    }

    public int getErrorCode() { return errorCode; }
    public String getErrorInfo() { return errorInfo; }
}
