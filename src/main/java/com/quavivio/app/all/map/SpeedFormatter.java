/*
 * Formats an integer speed for display, clamping negatives to zero, so -5 gives "0km/h".
 */
package com.quavivio.app.all.map;

/**
 * Speeds as the map screens show them.
 */
public class SpeedFormatter {

    /** "55km/h"; a stay (speed below 0) shows as standing still. */
    public static String format(int speed) {
        return Math.max(0, speed) + "km/h";
    }
}
