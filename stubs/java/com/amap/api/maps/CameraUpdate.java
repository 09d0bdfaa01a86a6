// Stand-in for the AMap SDK (not served here): a camera change.
package com.amap.api.maps;

import standin.map.CameraMove;

public final class CameraUpdate {
    final CameraMove move;

    CameraUpdate(CameraMove move) {
        this.move = move;
    }
}
