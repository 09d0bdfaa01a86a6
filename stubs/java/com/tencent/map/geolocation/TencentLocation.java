// Stand-in for the Tencent location SDK (not served here): a fix in GCJ-02.
package com.tencent.map.geolocation;

public interface TencentLocation {
    double getLatitude();

    double getLongitude();

    float getAccuracy();

    long getTime();
}
