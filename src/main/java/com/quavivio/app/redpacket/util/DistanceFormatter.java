/*
 * Turns a distance in metres into a localised string, keeping one decimal of kilometres and
 * dropping a trailing ".0".
 */
package com.quavivio.app.redpacket.util;

import android.content.Context;

import com.quavivio.app.all.R;

/** A distance for people: metres below a kilometre ("500米"), else kilometres ("1.5公里"). */
public class DistanceFormatter {

    public static String format(Context context, int meters) {
        if (meters < 1000) {
            return context.getString(R.string.distance_meters, meters);
        }
        // Rounds to tenths of a kilometre: 1549 m gives 15.49, rounds to 15, and prints 1.5. 1950
        // m gives 19.5, rounds to 20, prints 2.0, and is trimmed to "2".
        String km = String.valueOf(Math.round(meters / 100.0) / 10.0);
        if (km.endsWith(".0")) {
            km = km.substring(0, km.length() - 2);
        }
        return context.getString(R.string.distance_kilometers, km);
    }
}
