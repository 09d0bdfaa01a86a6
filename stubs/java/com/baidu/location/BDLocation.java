// Stand-in for the Baidu location SDK (not served here): a fix in the client's coordinate type.
package com.baidu.location;

public class BDLocation {
    private double latitude, longitude;
    private float radius;
    private int satelliteNumber;

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public float getRadius() {
        return radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public int getSatelliteNumber() {
        return satelliteNumber;
    }

    public void setSatelliteNumber(int n) {
        satelliteNumber = n;
    }
}
