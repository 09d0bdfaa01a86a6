// Stand-in for Google Maps (not usable here, see SupportMapFragment): a camera change.
package com.google.android.gms.maps;

import standin.map.CameraMove;

public final class CameraUpdate {
    final CameraMove move;

    CameraUpdate(CameraMove move) {
        this.move = move;
    }
}
