/*
 * Holds the places from one search. On addToMap, each place with a location becomes a Baidu marker
 * whose icon depends on the search keyword. Each marker's extra bundle carries the place, so a
 * click handler can tell these markers apart and read the place back. The added markers are kept
 * so that removeFromMap, and each new addToMap, can take them off again.
 */
package com.quavivio.app.all.map.baidu;

import android.os.Bundle;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.poi.PoiResult;
import com.quavivio.app.all.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The places a Baidu search found for one keyword, as markers with the keyword's icon. Each
 * marker's extra info is {type: "overlay_poi", poiInfo: the place}, which the marker click reads.
 */
public class PoiOverlay2 {
    private final BaiduMap baiduMap;
    private final String keyword;
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private List<PoiInfo> pois = new ArrayList<PoiInfo>();

    public PoiOverlay2(BaiduMap baiduMap, String keyword) {
        this.baiduMap = baiduMap;
        this.keyword = keyword;
    }

    public void setData(PoiResult result) {
        // A missing result or place list becomes an empty list, so addToMap then only clears
        // earlier markers.
        pois = result == null || result.getAllPoi() == null ? new ArrayList<PoiInfo>() : result.getAllPoi();
    }

    public void addToMap() {
        // Clears the previous markers first, so calling addToMap twice does not double them.
        removeFromMap();
        for (PoiInfo info : pois) {
            if (info.location == null) {
                continue;
            }
            Bundle extra = new Bundle();
            extra.putString("type", "overlay_poi");
            extra.putParcelable("poiInfo", info);
            // Anchor (0.5, 1) puts the icon's bottom centre on the place.
            overlays.add(baiduMap.addOverlay(new MarkerOptions().position(info.location).extraInfo(extra)
                    .icon(BitmapDescriptorFactory.fromResource(iconOf(keyword))).anchor(0.5f, 1f)));
        }
    }

    public void removeFromMap() {
        for (Overlay o : overlays) {
            o.remove();
        }
        overlays.clear();
    }

    /**
     * The two arrays pair by index, so names[1] picks icons[1], ic_gas; a keyword matching none of
     * them, or null, gets interestpoint_empty.
     */
    private static int iconOf(String keyword) {
        String[] names = {"停车场", "加油站", "维修厂", "银行", "厕所", "景点", "餐饮", "酒店", "服务区"};
        int[] icons = {R.drawable.interestpoint_park, R.drawable.ic_gas, R.drawable.ic_car_fix,
                R.drawable.interestpoint_bank, R.drawable.interestpoint_toilet, R.drawable.interestpoint_spot,
                R.drawable.interestpoint_catering, R.drawable.interestpoint_hotel, R.drawable.interestpoint_service_area};
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(keyword)) {
                return icons[i];
            }
        }
        return R.drawable.interestpoint_empty;
    }
}
