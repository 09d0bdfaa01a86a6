// Stand-in for the AMap navigation SDK (not served here): how the navigation view behaves.
package com.amap.api.navi;

public class AMapNaviViewOptions {
    public static final int BLUE_COLOR_TOPIC = 0;

    private boolean night, yawRecalc = true, jamRecalc = true, trafficInfo = true, cameraInfo = true, screenBright = true;
    private int topic;

    public void setNaviNight(boolean night) {
        this.night = night;
    }

    public boolean isNaviNight() {
        return night;
    }

    public void setReCalculateRouteForYaw(Boolean enabled) {
        yawRecalc = enabled;
    }

    public boolean isReCalculateRouteForYaw() {
        return yawRecalc;
    }

    public void setReCalculateRouteForTrafficJam(Boolean enabled) {
        jamRecalc = enabled;
    }

    public boolean isReCalculateRouteForTrafficJam() {
        return jamRecalc;
    }

    public void setTrafficInfoUpdateEnabled(boolean enabled) {
        trafficInfo = enabled;
    }

    public boolean isTrafficInfoUpdateEnabled() {
        return trafficInfo;
    }

    public void setCameraInfoUpdateEnabled(boolean enabled) {
        cameraInfo = enabled;
    }

    public boolean isCameraInfoUpdateEnabled() {
        return cameraInfo;
    }

    public void setScreenAlwaysBright(boolean bright) {
        screenBright = bright;
    }

    public boolean isScreenAlwaysBright() {
        return screenBright;
    }

    /**
     * The topic is only stored; this stub's view never reads it, while the AMap view recolours its
     * interface by it.
     */
    public void setNaviViewTopic(int topic) {
        this.topic = topic;
    }

    public int getNaviViewTopic() {
        return topic;
    }
}
