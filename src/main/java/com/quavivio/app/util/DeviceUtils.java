/*
 * Reads the device id and push channel from static fields of AllOnlineApp, and compares the
 * channel with the one stored under "gpns_bound_channel".
 */
package com.quavivio.app.util;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.framework.util.PrefsUtil;
import com.quavivio.app.framework.util.StringUtils;

/**
 * This phone as the push server knows it.
 */
public class DeviceUtils {

    /** The phone's id: its Android id (the IMEI cannot be read by apps). */
    public static String getImei() {
        return AllOnlineApp.sUniqueID;
    }

    /** True while the push channel held is not the one last bound to this phone. */
    public static boolean isChannelBindNeeded() {
        // An empty or missing channel never needs binding. Otherwise any difference, including
        // nothing stored yet (the "" default), means a bind is needed.
        return !StringUtils.isEmpty(AllOnlineApp.sChannelID)
                && !AllOnlineApp.sChannelID.equals(PrefsUtil.getString("gpns_bound_channel", ""));
    }
}
