// Stand-in for the Tencent raster map SDK (not served here): a camera change.
package com.tencent.tencentmap.mapsdk.map;

import standin.map.CameraMove;

public final class CameraUpdate {
    final CameraMove move;

    CameraUpdate(CameraMove move) {
        this.move = move;
    }
}
