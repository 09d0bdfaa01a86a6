// Stand-in for Google Maps (not usable here, see GoogleMap): the SDK's start.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    public static synchronized int initialize(Context context) {
        return 0;
    }
}
