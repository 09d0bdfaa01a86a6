/*
 * Owns one MKOfflineMap for as long as the service lives: onCreate initialises the SDK and the
 * map, onDestroy destroys it, and bound screens reach the service through MapServiceBinder. The
 * read calls build OfflineCityItem trees from the SDK's city records, joined with each city's
 * download state. start, pause and delete act on a city id and then report TASK_REFRESH, and so do
 * the SDK's download and new-map events.
 */
package com.quavivio.app.all.service;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.SparseArray;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.offline.MKOLSearchRecord;
import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.baidu.mapapi.map.offline.MKOfflineMapListener;
import com.quavivio.app.all.bean.OfflineCityItem;
import com.quavivio.app.framework.app.BaseService;

import java.util.ArrayList;

/**
 * The Baidu offline maps: the city list, the maps on the phone, and their downloads, which go on
 * while the service runs. Each change is reported to the bound screen as task 300.
 */
public class OfflineMapService extends BaseService implements MKOfflineMapListener {
    public static final int TASK_REFRESH = 300;

    /**
     * Lets a client in the same process get this service object straight from the IBinder it
     * receives when it binds.
     */
    public class MapServiceBinder extends Binder {
        public OfflineMapService getService() {
            return OfflineMapService.this;
        }
    }

    private final MapServiceBinder binder = new MapServiceBinder();
    private MKOfflineMap offlineMap;

    @Override
    public void onCreate() {
        super.onCreate();
        // The SDK is initialised before the MKOfflineMap is created; init(this) makes this service
        // the map's listener, which is how onGetOfflineMapState gets called.
        SDKInitializer.initialize(getApplicationContext());
        offlineMap = new MKOfflineMap();
        offlineMap.init(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Releases the offline map before the base service tears itself down.
        offlineMap.destroy();
        super.onDestroy();
    }

    @Override
    public void onGetOfflineMapState(int type, int state) {
        // Only download-update and new-map events become a refresh; any other state type is
        // ignored.
        if (type == MKOfflineMap.TYPE_DOWNLOAD_UPDATE || type == MKOfflineMap.TYPE_NEW_OFFLINE) {
            report(TASK_REFRESH, null);
        }
    }

    /** The country package, the municipalities and the provinces (their cities as children). */
    public ArrayList<OfflineCityItem> getCities() {
        ArrayList<OfflineCityItem> cities = new ArrayList<OfflineCityItem>();
        // Each top-level record becomes one item, with its child cities nested inside it by
        // item().
        for (MKOLSearchRecord r : offlineMap.getOfflineCityList()) {
            cities.add(item(r));
        }
        return cities;
    }

    /** Every item of getCities, provinces' cities too, by city id. */
    public SparseArray<OfflineCityItem> getCityMap() {
        // The whole tree is rebuilt from the SDK on every call, and only two levels are walked. An
        // id seen twice keeps its last item. Example: province 5 with cities 7 and 8 gives the
        // keys 5, 7 and 8.
        SparseArray<OfflineCityItem> map = new SparseArray<OfflineCityItem>();
        for (OfflineCityItem c : getCities()) {
            map.put(c.cityID, c);
            for (OfflineCityItem child : c.children) {
                map.put(child.cityID, child);
            }
        }
        return map;
    }

    /** The maps on the phone and those downloading. */
    public ArrayList<MKOLUpdateElement> getUpdateElements() {
        ArrayList<MKOLUpdateElement> list = offlineMap.getAllUpdateInfo();
        // A null from the SDK becomes an empty list, so callers can loop without a null check.
        return list == null ? new ArrayList<MKOLUpdateElement>() : list;
    }

    public void downloadCity(OfflineCityItem city) {
        start(city.cityID);
    }

    /** Starts or goes on with a download; a map with a newer version is downloaded again. */
    public void start(int cityID) {
        // e.update marks a map on the phone that has a newer version, and such a map goes to
        // update() instead of start(). Example: city 7, downloaded with update true, goes to
        // update(7); a city never downloaded has no element and goes to start().
        MKOLUpdateElement e = offlineMap.getUpdateInfo(cityID);
        if (e != null && e.update) {
            offlineMap.update(cityID);
        } else {
            offlineMap.start(cityID);
        }
        // The refresh is reported at once, before the SDK reports any state of its own.
        report(TASK_REFRESH, null);
    }

    public void pause(int cityID) {
        offlineMap.pause(cityID);
        report(TASK_REFRESH, null);
    }

    /** Stops a download where it is; what was downloaded stays. */
    public void stop(int cityID) {
        pause(cityID);
    }

    public void delete(int cityID) {
        offlineMap.remove(cityID);
        report(TASK_REFRESH, null);
    }

    /** The screen goes: nothing is reported any more (downloads go on). */
    public void release() {
        // Only the callback is cleared; the map and its downloads keep going until the service is
        // destroyed.
        setCallback(null);
    }

    private OfflineCityItem item(MKOLSearchRecord r) {
        OfflineCityItem c = new OfflineCityItem();
        c.cityID = r.cityID;
        c.cityName = r.cityName;
        c.cityType = r.cityType;
        c.size = r.size;
        // A city with no update element keeps the item's default ratio and status.
        MKOLUpdateElement e = offlineMap.getUpdateInfo(r.cityID);
        if (e != null) {
            c.ratio = e.ratio;
            c.status = e.status;
        }
        if (r.childCities != null) {
            for (MKOLSearchRecord child : r.childCities) {
                // The recursion copies every nested level of child records.
                c.children.add(item(child));
            }
        }
        return c;
    }
}
