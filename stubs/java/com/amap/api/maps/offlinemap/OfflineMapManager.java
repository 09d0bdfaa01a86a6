// Stand-in for the AMap SDK (not served here): offline maps. The provinces and cities are a small fixed
// list; one city downloads at a time (the others wait), 10 percent every 300 ms of the main looper, each
// step reported to the listener. What is on the phone is kept in the app's preferences
// ("amap_offline_maps": city -> percent,state,data version); a finished map of an older data version is
// downloaded again by updateOfflineCityByName, which reports through onCheckUpdate.
package com.amap.api.maps.offlinemap;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.AMapException;

import java.util.ArrayList;

public class OfflineMapManager {
    public interface OfflineMapDownloadListener {
        void onDownload(int status, int completeCode, String downName);

        void onCheckUpdate(boolean hasNew, String name);

        void onRemove(boolean success, String name, String describe);
    }

    public static final int DATA_VERSION = 2;
    private static final long STEP_MS = 300;
    private static final String[][] PROVINCES = {
            // province, code, then city:code:size in MB
            {"全国概要图", "000000", "全国概要图:000000:6"},
            {"北京", "110000", "北京市:110000:95"},
            {"上海", "310000", "上海市:310000:87"},
            {"香港", "810000", "香港特别行政区:810000:12"},
            {"广东省", "440000", "广州市:440100:70", "深圳市:440300:63", "佛山市:440600:30"},
    };

    private final SharedPreferences prefs;
    private final OfflineMapDownloadListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            String city = next();
            if (city == null) return;
            int[] e = stored(city);
            e[0] = Math.min(100, e[0] + 10);
            e[1] = e[0] == 100 ? OfflineMapStatus.SUCCESS : OfflineMapStatus.LOADING;
            if (e[0] == 100) e[2] = DATA_VERSION;
            store(city, e);
            listener.onDownload(e[1], e[0], city);
            if (next() != null) handler.postDelayed(this, STEP_MS);
        }
    };

    public OfflineMapManager(Context context, OfflineMapDownloadListener listener) {
        this.prefs = context.getSharedPreferences("amap_offline_maps", Context.MODE_PRIVATE);
        this.listener = listener;
    }

    public ArrayList<OfflineMapProvince> getOfflineMapProvinceList() {
        ArrayList<OfflineMapProvince> out = new ArrayList<OfflineMapProvince>();
        for (String[] p : PROVINCES) {
            OfflineMapProvince province = new OfflineMapProvince();
            province.setProvinceName(p[0]);
            province.setProvinceCode(p[1]);
            ArrayList<OfflineMapCity> cities = new ArrayList<OfflineMapCity>();
            for (int i = 2; i < p.length; i++) cities.add(city(p[i].split(":")));
            province.setCityList(cities);
            out.add(province);
        }
        return out;
    }

    /** The finished maps. */
    public ArrayList<OfflineMapCity> getDownloadOfflineMapCityList() {
        return cities(true);
    }

    /** The maps loading, waiting or paused. */
    public ArrayList<OfflineMapCity> getDownloadingCityList() {
        return cities(false);
    }

    public void downloadByCityName(String name) throws AMapException {
        if (find(name) == null) throw new AMapException("无此城市: " + name);
        int[] e = stored(name);
        if (e == null) e = new int[]{0, OfflineMapStatus.WAITING, DATA_VERSION};
        if (e[1] == OfflineMapStatus.SUCCESS) return;
        e[1] = OfflineMapStatus.WAITING;
        store(name, e);
        handler.removeCallbacks(step);
        handler.postDelayed(step, STEP_MS);
    }

    public void downloadByProvinceName(String name) throws AMapException {
        for (String[] p : PROVINCES) {
            if (p[0].equals(name)) {
                for (int i = 2; i < p.length; i++) downloadByCityName(p[i].split(":")[0]);
                return;
            }
        }
        throw new AMapException("无此省份: " + name);
    }

    /** Downloads a finished map again when the server has a newer version. */
    public void updateOfflineCityByName(String name) throws AMapException {
        int[] e = stored(name);
        if (e == null) throw new AMapException("未下载: " + name);
        boolean hasNew = e[1] == OfflineMapStatus.SUCCESS && e[2] < DATA_VERSION;
        listener.onCheckUpdate(hasNew, name);
        if (hasNew) {
            store(name, new int[]{0, OfflineMapStatus.WAITING, e[2]});
            downloadByCityName(name);
        }
    }

    /** Pauses the loading and waiting maps. */
    public void pause() {
        handler.removeCallbacks(step);
        for (OfflineMapCity c : getDownloadingCityList()) {
            int[] e = stored(c.getCity());
            e[1] = OfflineMapStatus.PAUSE;
            store(c.getCity(), e);
        }
    }

    public void remove(String name) {
        boolean had = stored(name) != null;
        prefs.edit().remove(name).commit();
        listener.onRemove(had, name, had ? "" : "未下载");
    }

    public void destroy() {
        handler.removeCallbacks(step);
    }

    private String next() {
        String waiting = null;
        for (String[] p : PROVINCES) {
            for (int i = 2; i < p.length; i++) {
                String name = p[i].split(":")[0];
                int[] e = stored(name);
                if (e != null && e[1] == OfflineMapStatus.LOADING) return name;
                if (e != null && e[1] == OfflineMapStatus.WAITING && waiting == null) waiting = name;
            }
        }
        return waiting;
    }

    private ArrayList<OfflineMapCity> cities(boolean finished) {
        ArrayList<OfflineMapCity> out = new ArrayList<OfflineMapCity>();
        for (String[] p : PROVINCES) {
            for (int i = 2; i < p.length; i++) {
                OfflineMapCity c = city(p[i].split(":"));
                if (stored(c.getCity()) != null && (c.getState() == OfflineMapStatus.SUCCESS) == finished) out.add(c);
            }
        }
        return out;
    }

    private String[] find(String name) {
        for (String[] p : PROVINCES) {
            for (int i = 2; i < p.length; i++) if (p[i].startsWith(name + ":")) return p[i].split(":");
        }
        return null;
    }

    private OfflineMapCity city(String[] c) {
        OfflineMapCity city = new OfflineMapCity();
        city.setCity(c[0]);
        city.setCode(c[1]);
        city.setSize(Long.parseLong(c[2]) * 1048576L);
        int[] e = stored(c[0]);
        if (e != null) {
            city.setCompleteCode(e[0]);
            city.setState(e[1]);
        }
        return city;
    }

    private int[] stored(String city) {
        String v = prefs.getString(city, null);
        if (v == null) return null;
        String[] p = v.split(",");
        return new int[]{Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2])};
    }

    private void store(String city, int[] e) {
        prefs.edit().putString(city, e[0] + "," + e[1] + "," + e[2]).commit();
    }
}
