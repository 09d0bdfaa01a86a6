// Stand-in for the Baidu map SDK (not served here): offline maps. The cities are a small fixed list;
// a download advances 10 percent every 300 ms of the main looper and reports each step to every live
// MKOfflineMap. What is on the phone is kept in the app's preferences ("baidu_offline_maps": city id ->
// ratio,status,data version); a finished map of an older data version has an update.
package com.baidu.mapapi.map.offline;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.map.MapSurface;

public class MKOfflineMap {
    /**
     * This stub only ever reports TYPE_DOWNLOAD_UPDATE, while the Baidu SDK also reports the
     * version and new-package events below.
     */
    public static final int TYPE_DOWNLOAD_UPDATE = 0;
    public static final int TYPE_VER_UPDATE = 4;
    public static final int TYPE_NEW_OFFLINE = 6;
    /** The version of the server's map data. */
    public static final int DATA_VERSION = 2;
    private static final long STEP_MS = 300;

    private static final Object[][] CITIES = {
            // id, name, type, parent id, size in bytes, lat, lng
            {1, "全国基础包", 0, 0, 5_800_000L, 39.915, 116.404},
            {131, "北京市", 2, 0, 96_000_000L, 39.915, 116.404},
            {289, "上海市", 2, 0, 88_000_000L, 31.230, 121.474},
            {19, "广东省", 1, 0, 0L, 23.132, 113.266},
            {257, "广州市", 2, 19, 71_000_000L, 23.132, 113.266},
            {340, "深圳市", 2, 19, 64_000_000L, 22.543, 114.058},
            {138, "佛山市", 2, 19, 30_000_000L, 23.022, 113.122},
    };

    private static final List<MKOfflineMap> live = new CopyOnWriteArrayList<MKOfflineMap>();
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final Runnable step = new Runnable() {
        @Override
        public void run() {
            boolean more = false;
            for (Object[] c : CITIES) {
                int id = (Integer) c[0];
                int[] e = stored(id);
                if (e != null && e[1] == MKOLUpdateElement.DOWNLOADING) {
                    e[0] = Math.min(100, e[0] + 10);
                    if (e[0] == 100) {
                        e[1] = MKOLUpdateElement.FINISHED;
                        e[2] = DATA_VERSION;
                    } else {
                        more = true;
                    }
                    store(id, e);
                    for (MKOfflineMap m : live) m.listener.onGetOfflineMapState(TYPE_DOWNLOAD_UPDATE, id);
                }
            }
            if (more) handler.postDelayed(this, STEP_MS);
        }
    };

    private MKOfflineMapListener listener;

    public boolean init(MKOfflineMapListener listener) {
        this.listener = listener;
        live.add(this);
        return true;
    }

    public void destroy() {
        live.remove(this);
    }

    /** The country package, the municipalities and the provinces with their cities. */
    public ArrayList<MKOLSearchRecord> getOfflineCityList() {
        ArrayList<MKOLSearchRecord> out = new ArrayList<MKOLSearchRecord>();
        for (Object[] c : CITIES) {
            if ((Integer) c[3] == 0) out.add(record(c));
        }
        return out;
    }

    /** Cities whose name contains the text. */
    public ArrayList<MKOLSearchRecord> searchCity(String name) {
        ArrayList<MKOLSearchRecord> out = new ArrayList<MKOLSearchRecord>();
        for (Object[] c : CITIES) {
            if (name != null && ((String) c[1]).contains(name)) out.add(record(c));
        }
        return out;
    }

    public boolean start(int cityID) {
        Object[] c = city(cityID);
        if (c == null || (Integer) c[2] == 1) return false;
        int[] e = stored(cityID);
        if (e == null) e = new int[]{0, 0, DATA_VERSION};
        if (e[1] == MKOLUpdateElement.FINISHED) return false;
        e[1] = MKOLUpdateElement.DOWNLOADING;
        store(cityID, e);
        handler.removeCallbacks(step);
        handler.postDelayed(step, STEP_MS);
        return true;
    }

    public boolean pause(int cityID) {
        int[] e = stored(cityID);
        if (e == null || e[1] != MKOLUpdateElement.DOWNLOADING) return false;
        e[1] = MKOLUpdateElement.SUSPENDED;
        store(cityID, e);
        return true;
    }

    public boolean remove(int cityID) {
        if (stored(cityID) == null) return false;
        prefs().edit().remove(String.valueOf(cityID)).commit();
        return true;
    }

    /** Downloads the newer data of a finished map again. */
    public boolean update(int cityID) {
        int[] e = stored(cityID);
        if (e == null || e[1] != MKOLUpdateElement.FINISHED || e[2] >= DATA_VERSION) return false;
        store(cityID, new int[]{0, MKOLUpdateElement.WAITING, e[2]});
        return start(cityID);
    }

    public ArrayList<MKOLUpdateElement> getAllUpdateInfo() {
        ArrayList<MKOLUpdateElement> out = new ArrayList<MKOLUpdateElement>();
        for (Object[] c : CITIES) {
            MKOLUpdateElement e = getUpdateInfo((Integer) c[0]);
            if (e != null) out.add(e);
        }
        return out;
    }

    public MKOLUpdateElement getUpdateInfo(int cityID) {
        Object[] c = city(cityID);
        int[] s = stored(cityID);
        if (c == null || s == null) return null;
        MKOLUpdateElement e = new MKOLUpdateElement();
        e.cityID = cityID;
        e.cityName = (String) c[1];
        e.ratio = s[0];
        e.status = s[1];
        e.serversize = (Long) c[4];
        e.size = e.serversize * s[0] / 100;
        e.geoPt = new LatLng((Double) c[5], (Double) c[6]);
        e.update = s[1] == MKOLUpdateElement.FINISHED && s[2] < DATA_VERSION;
        return e;
    }

    private static Object[] city(int id) {
        for (Object[] c : CITIES) if ((Integer) c[0] == id) return c;
        return null;
    }

    private static MKOLSearchRecord record(Object[] c) {
        MKOLSearchRecord r = new MKOLSearchRecord();
        r.cityID = (Integer) c[0];
        r.cityName = (String) c[1];
        r.cityType = (Integer) c[2];
        r.size = (Long) c[4];
        if (r.cityType == 1) {
            r.childCities = new ArrayList<MKOLSearchRecord>();
            for (Object[] child : CITIES) {
                if ((Integer) child[3] == r.cityID) {
                    r.childCities.add(record(child));
                    r.size += (Long) child[4];
                }
            }
        }
        return r;
    }

    private static SharedPreferences prefs() {
        return MapSurface.app().getSharedPreferences("baidu_offline_maps", Context.MODE_PRIVATE);
    }

    private static int[] stored(int id) {
        String v = prefs().getString(String.valueOf(id), null);
        if (v == null) return null;
        String[] p = v.split(",");
        return new int[]{Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2])};
    }

    private static void store(int id, int[] e) {
        prefs().edit().putString(String.valueOf(id), e[0] + "," + e[1] + "," + e[2]).commit();
    }
}
