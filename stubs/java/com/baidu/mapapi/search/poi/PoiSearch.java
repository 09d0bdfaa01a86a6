// Stand-in for the Baidu search SDK (not served here): finds places of the stand-in's own small set.
package com.baidu.mapapi.search.poi;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;

import java.util.ArrayList;
import java.util.List;

import standin.map.Places;

public class PoiSearch {
    private OnGetPoiSearchResultListener listener;

    private PoiSearch() {
    }

    public static PoiSearch newInstance() {
        return new PoiSearch();
    }

    public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
        this.listener = listener;
    }

    /** Answers on the main thread with the places of the keyword inside the box. */
    public boolean searchInBound(PoiBoundSearchOption option) {
        if (option.bound == null || option.keyword == null) return false;
        final List<PoiInfo> infos = new ArrayList<PoiInfo>();
        // Places come from the local Places set and the city is always the fixed value below,
        // where the Baidu SDK queries its online service.
        for (Places.Poi p : Places.inBox(option.keyword, option.bound.southwest.latitude, option.bound.southwest.longitude,
                option.bound.northeast.latitude, option.bound.northeast.longitude, option.pageNum, option.pageCapacity)) {
            PoiInfo i = new PoiInfo();
            i.uid = p.id;
            i.name = p.name;
            i.address = p.address;
            i.phoneNum = p.tel;
            i.city = "深圳市";
            i.location = new LatLng(p.lat, p.lng);
            infos.add(i);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onGetPoiResult(new PoiResult(infos));
            }
        });
        return true;
    }

    public void destroy() {
        listener = null;
    }
}
