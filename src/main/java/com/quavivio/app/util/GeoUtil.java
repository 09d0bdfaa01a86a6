/*
 * Holds one shared Location behind synchronized methods. Reading before any position is set stores
 * a fixed default, which setLocation replaces and release clears.
 */
package com.quavivio.app.util;

import android.content.Context;
import android.location.Location;

import com.quavivio.app.all.bean.Token;

/**
 * The user's last known position, with a default city centre until one is known.
 */
public class GeoUtil {
    private static Location location;

    /**
     * Returns a new Location on each call, with provider "default" and fixed coordinates.
     */
    public static Location getDefaultLocation() {
        Location l = new Location("default");
        l.setLatitude(22.543099);
        l.setLongitude(114.057868);
        return l;
    }

    public static synchronized void setLocation(Location l) {
        location = l;
    }

    public static synchronized Location getLocation() {
        // The default is stored, so later reads return the same object until setLocation or
        // release.
        if (location == null) {
            location = getDefaultLocation();
        }
        return location;
    }

    /** Forgets the user's position (at logout): the default city centre stands until a new one is known. */
    public static synchronized void release(Context context) {
        location = null;
    }

    /** The position a login answered with, or the user's own: {latitude, longitude}. */
    public static double[] getTokenPosition(Token token) {
        // A token at exactly 0,0 counts as having no position and falls back to the stored
        // location. Each call returns a new array.
        if (token != null && (token.lat != 0 || token.lng != 0)) {
            return new double[]{token.lat, token.lng};
        }
        Location l = getLocation();
        return new double[]{l.getLatitude(), l.getLongitude()};
    }
}
