/*
 * Holds a long time value and a GPS precision type; the type can be set from the enum directly or
 * from its int code.
 */
package net.garroria.im.chat;

public class GMGPSResponse {
    private long nextTime;
    private GMConstant.GPSPrecisionType nextType;

    public GMConstant.GPSPrecisionType getNextType() {
        return nextType;
    }

    public void setNextType(GMConstant.GPSPrecisionType nextType) {
        this.nextType = nextType;
    }

    /**
     * Matches the int against the getValue codes of HIGH, MEDIUM and LOW; a code matching none
     * leaves nextType unchanged, which is null if it was never set.
     */
    public void setNextType(int precisionType) {
        if (precisionType == GMConstant.GPSPrecisionType.HIGH.getValue()){
            nextType = GMConstant.GPSPrecisionType.HIGH;
        } else if (precisionType == GMConstant.GPSPrecisionType.MEDIUM.getValue()) {
            nextType = GMConstant.GPSPrecisionType.MEDIUM;
        } else if (precisionType == GMConstant.GPSPrecisionType.LOW.getValue()) {
            nextType = GMConstant.GPSPrecisionType.LOW;
        }
    }

    public long getNextTime() {
        return nextTime;
    }

    public void setNextTime(long nextTime) {
        this.nextTime = nextTime;
    }
}
