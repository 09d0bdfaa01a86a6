// Shared math of the map SDK stand-ins (AMap, Baidu, Tencent, Google maps are not served here).
package standin.map;

/**
 * Web-Mercator projection, great-circle distance and the Chinese map datums (WGS-84, GCJ-02,
 * BD-09) used by every map stand-in. A "world" coordinate is a pixel position on the whole map at
 * a zoom level, 256 density-pixels wide at zoom 0.
 */
public final class MapMath {
    /** Mean earth radius in metres, as the SDKs use for distances. */
    public static final double EARTH_RADIUS = 6371008.8;
    /** WGS-84 equatorial radius, for the Mercator scale. */
    public static final double EQUATOR_RADIUS = 6378137.0;

    private MapMath() {
    }

    /** Width of the whole world in pixels at a zoom level. */
    public static double worldSize(double zoom, float density) {
        return 256.0 * density * Math.pow(2, zoom);
    }

    public static double worldX(double lng, double size) {
        return (lng + 180.0) / 360.0 * size;
    }

    public static double worldY(double lat, double size) {
        double s = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, lat))));
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * size;
    }

    public static double lngOf(double x, double size) {
        double lng = x / size * 360.0 - 180.0;
        return ((lng + 180) % 360 + 360) % 360 - 180;
    }

    public static double latOf(double y, double size) {
        double n = Math.PI - 2 * Math.PI * y / size;
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    /** Metres on the ground per pixel at a latitude and zoom. */
    public static double metersPerPixel(double lat, double zoom, float density) {
        return Math.cos(Math.toRadians(lat)) * 2 * Math.PI * EQUATOR_RADIUS / worldSize(zoom, density);
    }

    /** Great-circle distance in metres. */
    public static double distance(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2)
                + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** The point {lat, lng} at a distance (m) and bearing (degrees from north) from a start. */
    public static double[] offset(double lat, double lng, double meters, double bearing) {
        double d = meters / EARTH_RADIUS, b = Math.toRadians(bearing);
        double p1 = Math.toRadians(lat), l1 = Math.toRadians(lng);
        double p2 = Math.asin(Math.sin(p1) * Math.cos(d) + Math.cos(p1) * Math.sin(d) * Math.cos(b));
        double l2 = l1 + Math.atan2(Math.sin(b) * Math.sin(d) * Math.cos(p1), Math.cos(d) - Math.sin(p1) * Math.sin(p2));
        return new double[]{Math.toDegrees(p2), Math.toDegrees(l2)};
    }

    /** The zoom at which the box fits into width x height pixels less padding on each side. */
    public static double fitZoom(double south, double west, double north, double east, int width, int height,
                                 int padding, float density) {
        double w0 = worldSize(0, density);
        double dx = Math.abs(worldX(east, w0) - worldX(west, w0));
        double dy = Math.abs(worldY(south, w0) - worldY(north, w0));
        double availW = Math.max(1, width - 2 * padding), availH = Math.max(1, height - 2 * padding);
        double zx = dx <= 0 ? 21 : Math.log(availW / dx) / Math.log(2);
        double zy = dy <= 0 ? 21 : Math.log(availH / dy) / Math.log(2);
        return Math.min(zx, zy);
    }

    // ---- datums: WGS-84 (GPS), GCJ-02 (AMap, Tencent, Google in China), BD-09 (Baidu) ----

    private static final double A = 6378245.0, EE = 0.00669342162296594323;
    private static final double X_PI = Math.PI * 3000.0 / 180.0;

    private static boolean outOfChina(double lat, double lng) {
        return lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271;
    }

    private static double transformLat(double x, double y) {
        double r = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        r += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        r += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
        r += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        return r;
    }

    private static double transformLng(double x, double y) {
        double r = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        r += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        r += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
        r += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        return r;
    }

    /** WGS-84 to GCJ-02, {lat, lng}. */
    public static double[] wgsToGcj(double lat, double lng) {
        if (outOfChina(lat, lng)) return new double[]{lat, lng};
        double dLat = transformLat(lng - 105.0, lat - 35.0), dLng = transformLng(lng - 105.0, lat - 35.0);
        double radLat = Math.toRadians(lat), magic = Math.sin(radLat);
        magic = 1 - EE * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
        dLng = (dLng * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new double[]{lat + dLat, lng + dLng};
    }

    /** GCJ-02 to WGS-84 by iteration, {lat, lng}. */
    public static double[] gcjToWgs(double lat, double lng) {
        double wLat = lat, wLng = lng;
        for (int i = 0; i < 5; i++) {
            double[] g = wgsToGcj(wLat, wLng);
            wLat -= g[0] - lat;
            wLng -= g[1] - lng;
        }
        return new double[]{wLat, wLng};
    }

    /** GCJ-02 to BD-09, {lat, lng}. */
    public static double[] gcjToBd(double lat, double lng) {
        double z = Math.sqrt(lng * lng + lat * lat) + 0.00002 * Math.sin(lat * X_PI);
        double theta = Math.atan2(lat, lng) + 0.000003 * Math.cos(lng * X_PI);
        return new double[]{z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065};
    }

    /** BD-09 to GCJ-02, {lat, lng}. */
    public static double[] bdToGcj(double lat, double lng) {
        double x = lng - 0.0065, y = lat - 0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * X_PI);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * X_PI);
        return new double[]{z * Math.sin(theta), z * Math.cos(theta)};
    }
}
