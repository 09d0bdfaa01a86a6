// Shared search data of the map SDK stand-ins (AMap, Baidu, Tencent search and route services are not served here).
package standin.map;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The stand-in's own small set of places for POI searches, and driving routes computed from the
 * query: a route runs along the north-south street first, then the east-west one.
 */
public final class Places {
    public static final class Poi {
        public final String id, name, category, address, tel;
        public final double lat, lng;

        Poi(String id, String name, String category, String address, String tel, double lat, double lng) {
            this.id = id;
            this.name = name;
            this.category = category;
            this.address = address;
            this.tel = tel;
            this.lat = lat;
            this.lng = lng;
        }
    }

    private static final Poi[] ALL = {
            new Poi("p01", "中国石化福田加油站", "加油站", "深圳市福田区福华路88号", "0755-83000001", 22.5440, 114.0560),
            new Poi("p02", "中国石油深南加油站", "加油站", "深圳市福田区深南大道6008号", "0755-83000002", 22.5395, 114.0705),
            new Poi("p03", "中国石化科技园加油站", "加油站", "深圳市南山区科技南路12号", "0755-86000003", 22.5400, 113.9450),
            new Poi("p04", "市民中心停车场", "停车场", "深圳市福田区福中三路", "", 22.5435, 114.0590),
            new Poi("p05", "会展中心停车场", "停车场", "深圳市福田区福华三路111号", "", 22.5330, 114.0560),
            new Poi("p06", "科技园停车场", "停车场", "深圳市南山区高新南一道", "", 22.5410, 113.9520),
            new Poi("p07", "福田汽车维修中心", "维修厂", "深圳市福田区红荔路2001号", "0755-83000007", 22.5480, 114.0640),
            new Poi("p08", "招商银行福田支行", "银行", "深圳市福田区深南大道7088号", "95555", 22.5420, 114.0620),
            new Poi("p09", "莲花山公园公厕", "厕所", "深圳市福田区红荔路6030号", "", 22.5560, 114.0590),
            new Poi("p10", "莲花山公园", "景点", "深圳市福田区红荔路6030号", "0755-83000010", 22.5550, 114.0570),
            new Poi("p11", "福田美食城", "餐饮", "深圳市福田区福华一路98号", "0755-83000011", 22.5410, 114.0650),
            new Poi("p12", "福田大酒店", "酒店", "深圳市福田区益田路6001号", "0755-83000012", 22.5460, 114.0550),
            new Poi("p13", "广深沿江高速服务区", "服务区", "深圳市宝安区沿江高速", "", 22.6000, 113.8400),
    };

    private Places() {
    }

    private static boolean matches(Poi p, String keyword) {
        return keyword == null || keyword.isEmpty() || p.category.equals(keyword) || p.name.contains(keyword);
    }

    /** Places of the keyword within radius metres of a point, nearest first, one page of them. */
    public static List<Poi> nearby(String keyword, final double lat, final double lng, double radius, int page, int size) {
        List<Poi> out = new ArrayList<Poi>();
        for (Poi p : ALL) {
            if (matches(p, keyword) && MapMath.distance(lat, lng, p.lat, p.lng) <= radius) out.add(p);
        }
        Collections.sort(out, new Comparator<Poi>() {
            @Override
            public int compare(Poi a, Poi b) {
                return Double.compare(MapMath.distance(lat, lng, a.lat, a.lng), MapMath.distance(lat, lng, b.lat, b.lng));
            }
        });
        return page(out, page, size);
    }

    /** Places of the keyword inside a box, one page of them. */
    public static List<Poi> inBox(String keyword, double south, double west, double north, double east, int page, int size) {
        List<Poi> out = new ArrayList<Poi>();
        for (Poi p : ALL) {
            if (matches(p, keyword) && p.lat >= Math.min(south, north) && p.lat <= Math.max(south, north)
                    && p.lng >= Math.min(west, east) && p.lng <= Math.max(west, east)) out.add(p);
        }
        return page(out, page, size);
    }

    private static List<Poi> page(List<Poi> all, int page, int size) {
        int from = Math.max(0, page) * Math.max(1, size);
        if (from >= all.size()) return new ArrayList<Poi>();
        return new ArrayList<Poi>(all.subList(from, Math.min(all.size(), from + Math.max(1, size))));
    }

    /** A driving route {lats, lngs} from one point to another, via the corner of the two streets. */
    public static double[][] drive(double fromLat, double fromLng, double toLat, double toLng) {
        return new double[][]{{fromLat, toLat, toLat}, {fromLng, fromLng, toLng}};
    }

    /** Length in metres of a route {lats, lngs}. */
    public static double length(double[][] route) {
        double m = 0;
        for (int i = 1; i < route[0].length; i++) {
            m += MapMath.distance(route[0][i - 1], route[1][i - 1], route[0][i], route[1][i]);
        }
        return m;
    }
}
