// Stand-in for the Baidu map SDK (not served here): the offline-map events.
package com.baidu.mapapi.map.offline;

public interface MKOfflineMapListener {
    /** type: MKOfflineMap.TYPE_*; state: the city id of a download's progress. */
    void onGetOfflineMapState(int type, int state);
}
