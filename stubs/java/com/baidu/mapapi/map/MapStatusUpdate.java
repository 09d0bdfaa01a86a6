// Stand-in for the Baidu map SDK (not served here): a change of where the map looks.
package com.baidu.mapapi.map;

import standin.map.CameraMove;

public final class MapStatusUpdate {
    final CameraMove move;

    MapStatusUpdate(CameraMove move) {
        this.move = move;
    }
}
