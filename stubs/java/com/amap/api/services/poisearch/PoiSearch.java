// Stand-in for the AMap search SDK (not served here): finds places of the stand-in's own small set.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;

import standin.map.Places;

public class PoiSearch {
    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int rCode);

        void onPoiItemSearched(PoiItem item, int rCode);
    }

    public static class Query {
        private final String keyword, type, city;
        private int pageSize = 20, pageNum;

        public Query(String keyword, String type, String city) {
            this.keyword = keyword;
            this.type = type;
            this.city = city;
        }

        public void setPageSize(int size) {
            pageSize = size;
        }

        public void setPageNum(int num) {
            pageNum = num;
        }

        public int getPageSize() {
            return pageSize;
        }

        public int getPageNum() {
            return pageNum;
        }

        public String getQueryString() {
            return keyword;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Query)) return false;
            Query q = (Query) o;
            return eq(keyword, q.keyword) && eq(type, q.type) && eq(city, q.city) && pageSize == q.pageSize
                    && pageNum == q.pageNum;
        }

        @Override
        public int hashCode() {
            return (keyword == null ? 0 : keyword.hashCode()) * 31 + pageNum;
        }

        private static boolean eq(String a, String b) {
            return a == null ? b == null : a.equals(b);
        }
    }

    public static class SearchBound {
        private final LatLonPoint center;
        private final int radius;

        /**
         * distanceSort is dropped here, unlike the AMap SDK, which uses it to order results by
         * distance.
         */
        public SearchBound(LatLonPoint center, int radius, boolean distanceSort) {
            this.center = center;
            this.radius = radius;
        }

        public LatLonPoint getCenter() {
            return center;
        }

        public int getRange() {
            return radius;
        }
    }

    private final Query query;
    private SearchBound bound;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    public void setBound(SearchBound bound) {
        this.bound = bound;
    }

    /** Answers on the main thread: code 0 with the places of the keyword within the bound. */
    public void searchPOIAsyn() {
        final ArrayList<PoiItem> items = new ArrayList<PoiItem>();
        // Without a bound the answer here is always an empty page, unlike the AMap SDK, which then
        // searches the keyword in the query's city; type and city are never used here.
        if (bound != null) {
            for (Places.Poi p : Places.nearby(query.keyword, bound.center.getLatitude(), bound.center.getLongitude(),
                    bound.radius, query.pageNum, query.pageSize)) {
                PoiItem item = new PoiItem(p.id, new LatLonPoint(p.lat, p.lng), p.name, p.address);
                item.setTel(p.tel);
                items.add(item);
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onPoiSearched(new PoiResult(query, items), 0);
            }
        });
    }
}
