// Shared camera changes of the map SDK stand-ins (AMap, Baidu, Tencent, Google maps are not served here).
package standin.map;

/** One camera change as the SDKs' update factories describe it; NaN keeps a value. */
public final class CameraMove {
    private double lat = Double.NaN, lng = Double.NaN;
    private float zoom = Float.NaN, zoomBy;
    private double[] box;
    private int padding;

    private CameraMove() {
    }

    public static CameraMove to(double lat, double lng, float zoom) {
        CameraMove m = new CameraMove();
        m.lat = lat;
        m.lng = lng;
        m.zoom = zoom;
        return m;
    }

    public static CameraMove zoomTo(float zoom) {
        return to(Double.NaN, Double.NaN, zoom);
    }

    public static CameraMove zoomBy(float delta) {
        CameraMove m = new CameraMove();
        m.zoomBy = delta;
        return m;
    }

    public static CameraMove box(double south, double west, double north, double east, int padding) {
        CameraMove m = new CameraMove();
        m.box = new double[]{south, west, north, east};
        m.padding = padding;
        return m;
    }

    public void apply(MapSurface s) {
        if (box != null) {
            s.fitBounds(box[0], box[1], box[2], box[3], padding);
        } else if (zoomBy != 0) {
            s.moveCamera(Double.NaN, Double.NaN, s.zoom() + zoomBy);
        } else {
            s.moveCamera(lat, lng, zoom);
        }
    }
}
