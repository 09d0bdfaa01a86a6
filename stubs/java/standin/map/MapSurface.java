// Shared view of the map SDK stand-ins (AMap, Baidu, Tencent, Google maps are not served here).
package standin.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A plain view that keeps a map's overlays (markers, polylines, polygons, circles, one info
 * window) and its camera, projects with Web-Mercator and draws every overlay as a simple shape.
 * A tap picks a marker or reports the map position; a drag pans the camera. Each SDK stand-in
 * wraps it with its own types.
 */
public class MapSurface extends View {
    public static final int MARKER = 0, POLYLINE = 1, POLYGON = 2, CIRCLE = 3;

    /** What the SDK layer hears from the view. */
    public interface Listener {
        /** The camera moved (posted once after a burst of moves). */
        void onCameraChanged();

        void onMapClick(double lat, double lng);

        boolean onMarkerClick(Item marker);

        /** The view was laid out for the first time. */
        void onMapLoaded();
    }

    /** Gives the window of a marker when it is to be shown, and hears when it is closed. */
    public interface InfoSource {
        View infoWindowFor(Item marker);

        void infoWindowClosed(Item marker, View view);
    }

    /** A marker image: a resource, a bitmap or a rendered view, made a bitmap when first needed. */
    public static final class Icon {
        private final int resId;
        private Bitmap bitmap;

        private Icon(int resId, Bitmap bitmap) {
            this.resId = resId;
            this.bitmap = bitmap;
        }

        public static Icon ofResource(int resId) {
            return new Icon(resId, null);
        }

        public static Icon ofBitmap(Bitmap bitmap) {
            return new Icon(0, bitmap);
        }

        /** Renders the view at its natural size now, as the SDKs do. */
        public static Icon ofView(View view) {
            view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int w = Math.max(1, view.getMeasuredWidth()), h = Math.max(1, view.getMeasuredHeight());
            view.layout(0, 0, w, h);
            Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(b));
            return new Icon(0, b);
        }

        public int resourceId() {
            return resId;
        }

        public Bitmap bitmap() {
            if (bitmap == null && resId != 0) {
                Context c = app();
                Drawable d = c.getResources().getDrawable(resId, c.getTheme());
                float density = c.getResources().getDisplayMetrics().density;
                int w = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : (int) (24 * density);
                int h = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : (int) (24 * density);
                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                d.setBounds(0, 0, w, h);
                d.draw(new Canvas(bitmap));
            }
            return bitmap;
        }

        public void recycle() {
            bitmap = null;
        }
    }

    /** One overlay. Points are kept as parallel latitude and longitude arrays. */
    public static final class Item {
        public final int kind;
        public double[] lats = new double[0], lngs = new double[0];
        public double radius;
        public int color = 0xFF3366CC, fillColor = 0x553366CC;
        public float width = 4, zIndex, anchorU = 0.5f, anchorV = 1f, rotation, alpha = 1f;
        /**
         * The draggable flag is stored but this view never lets a marker be long-pressed and
         * dragged, unlike Google Maps, where a draggable marker follows a long-press drag.
         */
        public boolean visible = true, dotted, flat, draggable;
        public Icon icon;
        /** A marker view whose alpha is read when drawing (Tencent's getMarkerView). */
        public View view;
        /** The SDK object that wraps this item. */
        public Object owner;
        public String title, snippet;
        public Object tag;
        public int infoOffsetX, infoOffsetY;
        long order;
        MapSurface map;

        public Item(int kind) {
            this.kind = kind;
        }

        public boolean isRemoved() {
            return map == null;
        }

        public double lat() {
            return lats.length > 0 ? lats[0] : 0;
        }

        public double lng() {
            return lngs.length > 0 ? lngs[0] : 0;
        }

        public void setPoint(double lat, double lng) {
            lats = new double[]{lat};
            lngs = new double[]{lng};
            changed();
        }

        public void setPoints(double[] lats, double[] lngs) {
            this.lats = lats;
            this.lngs = lngs;
            changed();
        }

        public void changed() {
            if (map != null) map.invalidate();
        }

        public void remove() {
            if (map != null) map.removeItem(this);
        }

        public void showInfoWindow() {
            if (map != null) map.showInfoWindow(this);
        }

        public void hideInfoWindow() {
            if (map != null && map.infoAnchor == this) map.hideInfoWindow();
        }

        public boolean isInfoWindowShown() {
            return map != null && map.infoAnchor == this;
        }

        /** Draws this item above the others of its z-index. */
        public void toTop() {
            if (map != null) {
                order = ++map.sequence;
                changed();
            }
        }
    }

    /** The application, for decoding resources where the SDK API gives no context. */
    public static Context app() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException("no application", e);
        }
    }

    private final List<Item> items = new ArrayList<Item>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private final int touchSlop;
    private Listener listener;
    private InfoSource infoSource;
    private long sequence;
    private double camLat = 39.9087, camLng = 116.3975;
    private float zoom = 12, minZoom = 3, maxZoom = 20;
    private boolean satellite, traffic, scrollEnabled = true, loaded, cameraPosted, cameraPending;
    private String logo = "";
    private Item infoAnchor;
    private View infoView;
    private double infoLat, infoLng;
    private int infoYOffset;
    private double myLat = Double.NaN, myLng, myAccuracy;
    private Icon myIcon;
    private float downX, downY, lastX, lastY;
    private boolean dragging;

    public MapSurface(Context context) {
        this(context, null);
    }

    public MapSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setClickable(true);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setInfoSource(InfoSource infoSource) {
        this.infoSource = infoSource;
    }

    /** The engine's name, drawn where the SDK draws its logo. */
    public void setLogo(String logo) {
        this.logo = logo;
    }

    // ---- overlays ----

    public Item add(Item item) {
        item.map = this;
        item.order = ++sequence;
        items.add(item);
        invalidate();
        return item;
    }

    public void removeItem(Item item) {
        items.remove(item);
        item.map = null;
        if (item == infoAnchor) hideInfoWindow();
        invalidate();
    }

    public void clear() {
        for (Item i : items) i.map = null;
        items.clear();
        hideInfoWindow();
        myLat = Double.NaN;
        invalidate();
    }

    /** The overlays on the map, oldest first. */
    public List<Item> items() {
        return Collections.unmodifiableList(new ArrayList<Item>(items));
    }

    /** The overlays of one kind that are visible. */
    public List<Item> visibleItems(int kind) {
        List<Item> out = new ArrayList<Item>();
        for (Item i : items) if (i.kind == kind && i.visible) out.add(i);
        return out;
    }

    /** Shows the info source's window for the marker, if it gives one. */
    public void showInfoWindow(Item anchor) {
        View v = infoSource == null ? null : infoSource.infoWindowFor(anchor);
        if (v != null) showInfoWindow(anchor, v);
    }

    public void showInfoWindow(Item anchor, View view) {
        infoAnchor = anchor;
        infoView = view;
        infoYOffset = 0;
        invalidate();
    }

    /** An info window at a position, its bottom yOffset pixels below it (Baidu's InfoWindow). */
    public void showInfoWindow(double lat, double lng, View view, int yOffset) {
        infoAnchor = null;
        infoLat = lat;
        infoLng = lng;
        infoView = view;
        infoYOffset = yOffset;
        invalidate();
    }

    public void hideInfoWindow() {
        Item anchor = infoAnchor;
        View view = infoView;
        infoAnchor = null;
        infoView = null;
        invalidate();
        if (anchor != null && infoSource != null) infoSource.infoWindowClosed(anchor, view);
    }

    /** A window of the title and snippet, for markers without one of the app's. */
    public View titleWindow(Item marker) {
        if (marker.title == null || marker.title.isEmpty()) return null;
        android.widget.TextView t = new android.widget.TextView(getContext());
        t.setText(marker.snippet == null || marker.snippet.trim().isEmpty() ? marker.title : marker.title + "\n" + marker.snippet);
        t.setBackgroundColor(Color.WHITE);
        t.setTextColor(Color.BLACK);
        t.setPadding(8, 4, 8, 4);
        return t;
    }

    public Item infoWindowAnchor() {
        return infoAnchor;
    }

    public View infoWindowView() {
        return infoView;
    }

    /** Shows the phone's position as a dot with an accuracy ring. */
    public void setMyLocation(double lat, double lng, double accuracy, Icon icon) {
        myLat = lat;
        myLng = lng;
        myAccuracy = accuracy;
        myIcon = icon;
        invalidate();
    }

    public void clearMyLocation() {
        myLat = Double.NaN;
        invalidate();
    }

    public boolean hasMyLocation() {
        return !Double.isNaN(myLat);
    }

    // ---- camera ----

    public double latitude() {
        return camLat;
    }

    public double longitude() {
        return camLng;
    }

    public float zoom() {
        return zoom;
    }

    public float minZoom() {
        return minZoom;
    }

    public float maxZoom() {
        return maxZoom;
    }

    public void setZoomRange(float min, float max) {
        minZoom = Math.min(min, max);
        maxZoom = Math.max(min, max);
        moveCamera(Double.NaN, Double.NaN, zoom);
    }

    /** Moves the camera; NaN keeps a coordinate. The zoom is held within the map's range. */
    public void moveCamera(double lat, double lng, float newZoom) {
        double la = Double.isNaN(lat) ? camLat : Math.max(-85, Math.min(85, lat));
        double ln = Double.isNaN(lng) ? camLng : lng;
        float z = Float.isNaN(newZoom) ? zoom : Math.max(minZoom, Math.min(maxZoom, newZoom));
        if (la != camLat || ln != camLng || z != zoom) {
            camLat = la;
            camLng = ln;
            zoom = z;
            cameraChanged();
        }
    }

    /** Fits the box into the view less padding pixels on each side. */
    public void fitBounds(double south, double west, double north, double east, int padding) {
        double z = MapMath.fitZoom(south, west, north, east, viewWidth(), viewHeight(), padding, density);
        double size = MapMath.worldSize(0, density);
        double cy = (MapMath.worldY(south, size) + MapMath.worldY(north, size)) / 2;
        moveCamera(MapMath.latOf(cy, size), (west + east) / 2, (float) z);
    }

    private void cameraChanged() {
        invalidate();
        if (!loaded) {
            // the SDKs report the camera once the map is shown
            cameraPending = true;
            return;
        }
        if (!cameraPosted) {
            cameraPosted = true;
            post(new Runnable() {
                @Override
                public void run() {
                    cameraPosted = false;
                    if (listener != null) listener.onCameraChanged();
                }
            });
        }
    }

    public void setSatellite(boolean satellite) {
        this.satellite = satellite;
        invalidate();
    }

    public boolean isSatellite() {
        return satellite;
    }

    public void setTraffic(boolean traffic) {
        this.traffic = traffic;
        invalidate();
    }

    public boolean isTraffic() {
        return traffic;
    }

    public void setScrollEnabled(boolean enabled) {
        scrollEnabled = enabled;
    }

    // ---- projection ----

    public float density() {
        return density;
    }

    /** The view's width, or the screen's before the first layout. */
    public int viewWidth() {
        return getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
    }

    public int viewHeight() {
        return getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * The camera here has no bearing or tilt, so the map is always north-up and flat, while the
     * SDK cameras can also rotate and tilt.
     */
    public PointF toScreen(double lat, double lng) {
        double size = MapMath.worldSize(zoom, density);
        double dx = MapMath.worldX(lng, size) - MapMath.worldX(camLng, size);
        if (dx > size / 2) dx -= size;
        if (dx < -size / 2) dx += size;
        double dy = MapMath.worldY(lat, size) - MapMath.worldY(camLat, size);
        return new PointF((float) (dx + viewWidth() / 2.0), (float) (dy + viewHeight() / 2.0));
    }

    /** {lat, lng} of a pixel of the view. */
    public double[] fromScreen(float x, float y) {
        double size = MapMath.worldSize(zoom, density);
        double wx = MapMath.worldX(camLng, size) + x - viewWidth() / 2.0;
        double wy = MapMath.worldY(camLat, size) + y - viewHeight() / 2.0;
        return new double[]{MapMath.latOf(wy, size), MapMath.lngOf(wx, size)};
    }

    /** {south, west, north, east} of what the view shows. */
    public double[] visibleBounds() {
        double[] sw = fromScreen(0, viewHeight()), ne = fromScreen(viewWidth(), 0);
        return new double[]{sw[0], sw[1], ne[0], ne[1]};
    }

    public boolean isVisible(double lat, double lng) {
        double[] b = visibleBounds();
        return lat >= b[0] && lat <= b[2] && lng >= b[1] && lng <= b[3];
    }

    public double metersPerPixel(double lat) {
        return MapMath.metersPerPixel(lat, zoom, density);
    }

    // ---- view ----

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (!loaded && w > 0 && h > 0) {
            loaded = true;
            // The load callback fires right after the first non-empty layout, since nothing has to
            // be fetched, whereas Google Maps reports its map loaded only once it has finished
            // rendering.
            post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) listener.onMapLoaded();
                    if (cameraPending) {
                        cameraPending = false;
                        cameraChanged();
                    }
                }
            });
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Only a one-finger pan and a tap are handled; there is no pinch or double-tap zoom and no
        // rotate or tilt gesture, all of which the SDK map views handle by default.
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = e.getX();
                downY = lastY = e.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (Math.hypot(e.getX() - downX, e.getY() - downY) > touchSlop) dragging = true;
                if (dragging && scrollEnabled) {
                    double[] c = fromScreen(viewWidth() / 2f + lastX - e.getX(), viewHeight() / 2f + lastY - e.getY());
                    moveCamera(c[0], c[1], zoom);
                }
                lastX = e.getX();
                lastY = e.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) tap(e.getX(), e.getY());
                return true;
            default:
                return true;
        }
    }

    private void tap(float x, float y) {
        List<Item> markers = visibleItems(MARKER);
        sortForDrawing(markers);
        for (int i = markers.size() - 1; i >= 0; i--) {
            if (markerRect(markers.get(i)).contains(x, y)) {
                // The listener's boolean result is ignored, so a false return neither moves the
                // camera nor opens the info window, unlike Google Maps, which does both when the
                // click listener returns false.
                if (listener != null) listener.onMarkerClick(markers.get(i));
                return;
            }
        }
        // A tap on the map leaves any open info window in place, whereas in Google Maps a tap
        // elsewhere on the map closes it.
        double[] p = fromScreen(x, y);
        if (listener != null) listener.onMapClick(p[0], p[1]);
    }

    private RectF markerRect(Item m) {
        PointF p = toScreen(m.lat(), m.lng());
        Bitmap b = m.icon == null ? null : m.icon.bitmap();
        float w = b == null ? 16 * density : b.getWidth(), h = b == null ? 16 * density : b.getHeight();
        float left = p.x - w * m.anchorU, top = p.y - h * m.anchorV;
        return new RectF(left, top, left + w, top + h);
    }

    private static void sortForDrawing(List<Item> list) {
        Collections.sort(list, new Comparator<Item>() {
            @Override
            public int compare(Item a, Item b) {
                int z = Float.compare(a.zIndex, b.zIndex);
                return z != 0 ? z : Long.compare(a.order, b.order);
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawGround(canvas);
        List<Item> shapes = new ArrayList<Item>(), markers = new ArrayList<Item>();
        for (Item i : items) if (i.visible) (i.kind == MARKER ? markers : shapes).add(i);
        sortForDrawing(shapes);
        sortForDrawing(markers);
        for (Item i : shapes) drawShape(canvas, i);
        for (Item i : markers) drawMarker(canvas, i);
        if (!Double.isNaN(myLat)) drawMyLocation(canvas);
        drawInfoWindow(canvas);
        paint.setStyle(Paint.Style.FILL);
        paint.setPathEffect(null);
        paint.setColor(satellite ? Color.WHITE : 0xFF555555);
        paint.setTextSize(11 * density);
        canvas.drawText(logo + (traffic ? " · 路况" : ""), 6 * density, getHeight() - 6 * density, paint);
    }

    /** Land with a street grid that moves with the camera; satellite and traffic change colours. */
    private void drawGround(Canvas canvas) {
        // No map tiles are drawn, only a coloured grid; the satellite and traffic switches just
        // recolour it, where the SDKs show imagery and live traffic lines.
        canvas.drawColor(satellite ? 0xFF34502F : 0xFFF1EEE6);
        double[] b = visibleBounds();
        double step = 0.001;
        while (step / 360 * MapMath.worldSize(zoom, density) < 48 * density) step *= 2;
        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(null);
        paint.setStrokeWidth(3 * density);
        int n = 0;
        for (double lng = Math.floor(b[1] / step) * step; lng <= b[3]; lng += step, n++) {
            paint.setColor(roadColor(n));
            float x = toScreen(camLat, lng).x;
            canvas.drawLine(x, 0, x, getHeight(), paint);
        }
        for (double lat = Math.floor(b[0] / step) * step; lat <= b[2]; lat += step, n++) {
            paint.setColor(roadColor(n));
            float y = toScreen(lat, camLng).y;
            canvas.drawLine(0, y, getWidth(), y, paint);
        }
    }

    private int roadColor(int n) {
        if (traffic) return n % 3 == 0 ? 0xFFE8A33B : 0xFF5CB85C;
        return satellite ? 0xFF5E7356 : Color.WHITE;
    }

    private void drawShape(Canvas canvas, Item i) {
        paint.setPathEffect(null);
        if (i.kind == CIRCLE) {
            PointF c = toScreen(i.lat(), i.lng());
            float r = (float) (i.radius / metersPerPixel(i.lat()));
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(i.fillColor);
            canvas.drawCircle(c.x, c.y, r, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(i.width);
            paint.setColor(i.color);
            canvas.drawCircle(c.x, c.y, r, paint);
            return;
        }
        if (i.lats.length == 0) return;
        Path path = new Path();
        for (int k = 0; k < i.lats.length; k++) {
            PointF p = toScreen(i.lats[k], i.lngs[k]);
            if (k == 0) path.moveTo(p.x, p.y);
            else path.lineTo(p.x, p.y);
        }
        if (i.kind == POLYGON) {
            path.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(i.fillColor);
            canvas.drawPath(path, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(i.width);
        paint.setColor(i.color);
        if (i.dotted) paint.setPathEffect(new DashPathEffect(new float[]{3 * i.width, 2 * i.width}, 0));
        canvas.drawPath(path, paint);
    }

    private void drawMarker(Canvas canvas, Item m) {
        PointF p = toScreen(m.lat(), m.lng());
        int alpha = (int) (255 * m.alpha * (m.view != null ? m.view.getAlpha() : 1f));
        canvas.save();
        canvas.rotate(m.rotation, p.x, p.y);
        Bitmap b = m.icon == null ? null : m.icon.bitmap();
        paint.setPathEffect(null);
        paint.setAlpha(alpha);
        if (b != null) {
            canvas.drawBitmap(b, p.x - b.getWidth() * m.anchorU, p.y - b.getHeight() * m.anchorV, paint);
        } else {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(alpha, 0xE5, 0x39, 0x35));
            // A marker without an icon becomes a plain red circle, where the SDKs draw their
            // default pin image.
            canvas.drawCircle(p.x, p.y - 8 * density * (m.anchorV - 0.5f) * 2, 8 * density, paint);
        }
        paint.setAlpha(255);
        canvas.restore();
    }

    private void drawMyLocation(Canvas canvas) {
        PointF p = toScreen(myLat, myLng);
        paint.setPathEffect(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x332196F3);
        canvas.drawCircle(p.x, p.y, (float) Math.max(6 * density, myAccuracy / metersPerPixel(myLat)), paint);
        Bitmap b = myIcon == null ? null : myIcon.bitmap();
        if (b != null) {
            canvas.drawBitmap(b, p.x - b.getWidth() / 2f, p.y - b.getHeight() / 2f, paint);
        } else {
            paint.setColor(0xFF2196F3);
            canvas.drawCircle(p.x, p.y, 6 * density, paint);
        }
    }

    private void drawInfoWindow(Canvas canvas) {
        if (infoView == null) return;
        float x, bottom;
        if (infoAnchor != null) {
            if (infoAnchor.map == null) return;
            RectF r = markerRect(infoAnchor);
            x = r.centerX() + infoAnchor.infoOffsetX;
            bottom = r.top + infoAnchor.infoOffsetY;
        } else {
            PointF p = toScreen(infoLat, infoLng);
            x = p.x;
            bottom = p.y + infoYOffset;
        }
        infoView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
        int w = infoView.getMeasuredWidth(), h = infoView.getMeasuredHeight();
        infoView.layout(0, 0, w, h);
        canvas.save();
        canvas.translate(x - w / 2f, bottom - h);
        // The window view is only painted onto the map's canvas and never attached, so its own
        // widgets get no touches and a tap on it falls through to the markers or the map below;
        // Google Maps instead reports it to an info-window click listener.
        infoView.draw(canvas);
        canvas.restore();
    }
}
