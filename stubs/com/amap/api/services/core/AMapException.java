// Stand-in for the AMap search SDK (com.amap.api.services, not served; AMap server): a failed search.
package com.amap.api.services.core;

public class AMapException extends Exception {
    public AMapException(String errorMessage) {
        super(errorMessage);
    }

    public String getErrorMessage() {
        return getMessage();
    }
}
