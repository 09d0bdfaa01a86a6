/*
 * Callback contract for nearby-change notifications, carrying a NearbyEvent.
 */
package com.quavivio.app.util;

/** Told when something new turns up near the user (a red packet in range), to mark the recommend tab. */
public interface NearbyListener {
    void onNearbyChanged(NearbyEvent event);
}
