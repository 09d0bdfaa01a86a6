/*
 * Tells whether a device's state is running or stopped.
 */
package com.quavivio.app.all.util;

import com.quavivio.app.all.bean.DeviceState;
import com.quavivio.app.all.model.bean.DeviceInfo;

public class DeviceUtil {
    /** A device that reports its GPS course (running or stopped) shows its icon turned to it. */
    public static boolean isDirectional(DeviceInfo info) {
        // A null info or any other state, such as offline or expired, gives false.
        return info != null && (info.getState() == DeviceState.STATE_RUNNING || info.getState() == DeviceState.STATE_STOP);
    }
}
