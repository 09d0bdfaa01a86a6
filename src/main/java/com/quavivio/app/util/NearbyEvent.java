package com.quavivio.app.util;

/** Something new near the user, as NearbyListener is told of it. */
public class NearbyEvent {
}
