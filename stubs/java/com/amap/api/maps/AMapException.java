// Stand-in for the AMap SDK (not served here): the SDK's checked error.
package com.amap.api.maps;

public class AMapException extends Exception {
    public AMapException(String message) {
        super(message);
    }
}
