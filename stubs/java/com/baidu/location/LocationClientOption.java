// Stand-in for the Baidu location SDK (not served here): how to locate.
package com.baidu.location;

public class LocationClientOption {
    public enum LocationMode {Hight_Accuracy, Battery_Saving, Device_Sensors}

    private String prodName, coorType = "gcj02";
    private LocationMode mode = LocationMode.Hight_Accuracy;
    private boolean needAddress;
    private int scanSpan;

    public void setProdName(String prodName) {
        this.prodName = prodName;
    }

    /** "bd09ll" (Baidu), "gcj02" or "wgs84". */
    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public String getCoorType() {
        return coorType;
    }

    /**
     * Mode and address flag are only stored here; Baidu acts on both.
     */
    public void setLocationMode(LocationMode mode) {
        this.mode = mode;
    }

    public void setIsNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
    }

    /** Milliseconds between fixes; below 1000 the client reports once. */
    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public int getScanSpan() {
        return scanSpan;
    }
}
