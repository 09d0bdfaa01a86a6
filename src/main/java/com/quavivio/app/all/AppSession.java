/*
 * Supplies the per-request client details for the newer server interface from one lazily made
 * shared instance. The token and account come from AllOnlineApp's static login fields, the
 * language from AppSettings, the uid from the community user, the position from GeoUtil and the
 * time from the system clock. Nothing is stored here, so every getter returns the value current at
 * the moment it is called.
 */
package com.quavivio.app.all;

import com.quavivio.app.util.AppSettings;
import com.quavivio.app.util.GeoUtil;

/**
 * What the newer server interface is told about the client with each request.
 */
public class AppSession {
    /** The client type this app reports. */
    public static final String CLIENT_TYPE = "android";

    private static AppSession instance;

    /**
     * Synchronized so that threads calling at the same time still share a single instance.
     */
    public static synchronized AppSession getInstance() {
        if (instance == null) {
            instance = new AppSession();
        }
        return instance;
    }

    /** The access token of the signed-in account ("" before sign-in). */
    public String getToken() {
        // A missing token object and a token without access_token both give "", so callers never
        // get null from here.
        return AllOnlineApp.sToken == null || AllOnlineApp.sToken.access_token == null ? ""
                : AllOnlineApp.sToken.access_token;
    }

    /** The signed-in account. */
    public String getAccount() {
        return AllOnlineApp.sAccount;
    }

    public String getClientType() {
        return CLIENT_TYPE;
    }

    /** The app's language, e.g. "zh" (server messages come back in it). */
    public String getLanguage() {
        return AppSettings.locale == null ? "zh" : AppSettings.locale.getLanguage();
    }

    /** The uid of the community user (null before the community login). */
    public String getUid() {
        return AllOnlineApp.getCommunityUser().getUid();
    }

    /** The time of the request, in seconds. */
    public long getTime() {
        // Integer division drops the milliseconds, e.g. 12345999 ms becomes 12345 s.
        return System.currentTimeMillis() / 1000;
    }

    /** The phone's latitude: its last known position (the city centre until one is known). */
    public double getLat() {
        return GeoUtil.getLocation().getLatitude();
    }

    public double getLng() {
        return GeoUtil.getLocation().getLongitude();
    }
}
