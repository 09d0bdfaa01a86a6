// Stand-in for the AMap SDK (not served here): a province of the offline maps and its cities.
package com.amap.api.maps.offlinemap;

import java.util.ArrayList;

public class OfflineMapProvince {
    private String provinceName, provinceCode, url;
    private ArrayList<OfflineMapCity> cityList = new ArrayList<OfflineMapCity>();

    public String getProvinceName() {
        return provinceName;
    }

    public void setProvinceName(String name) {
        provinceName = name;
    }

    public String getProvinceCode() {
        return provinceCode;
    }

    public void setProvinceCode(String code) {
        provinceCode = code;
    }

    /**
     * Always null here, since nothing sets the field; the AMap class returns the province's
     * download link.
     */
    public String getUrl() {
        return url;
    }

    public ArrayList<OfflineMapCity> getCityList() {
        return cityList;
    }

    public void setCityList(ArrayList<OfflineMapCity> list) {
        cityList = list;
    }

    /** The size of all its cities. */
    public long getSize() {
        long size = 0;
        for (OfflineMapCity c : cityList) size += c.getSize();
        return size;
    }

    /** Percent of all its cities downloaded. */
    public int getcompleteCode() {
        long size = getSize(), done = 0;
        for (OfflineMapCity c : cityList) done += c.getSize() * c.getcompleteCode() / 100;
        return size == 0 ? 0 : (int) (done * 100 / size);
    }

    /** SUCCESS when every city is, LOADING while one loads, else CHECKUPDATES. */
    public int getState() {
        boolean all = !cityList.isEmpty();
        for (OfflineMapCity c : cityList) {
            if (c.getState() == OfflineMapStatus.LOADING) return OfflineMapStatus.LOADING;
            all &= c.getState() == OfflineMapStatus.SUCCESS;
        }
        return all ? OfflineMapStatus.SUCCESS : OfflineMapStatus.CHECKUPDATES;
    }
}
