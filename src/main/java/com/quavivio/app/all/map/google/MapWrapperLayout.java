/*
 * Sits around a Google map. While the tracked marker's info window is shown, each touch is offered
 * first to that window's view, translated into its coordinates. Only touches the window declines
 * reach the map, and nothing changes until init and setMarkerWithInfoWindow have been called.
 */
package com.quavivio.app.all.map.google;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * Holds the Google map and lets the view of the open info window take touches: the map draws an
 * info window as a picture, so its buttons would not get them otherwise. The window stands above
 * its marker, bottomOffset pixels higher.
 */
public class MapWrapperLayout extends RelativeLayout {
    private GoogleMap map;
    private int bottomOffset;
    private Marker marker;
    private View infoWindow;

    public MapWrapperLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(GoogleMap map, int bottomOffsetPixels) {
        this.map = map;
        this.bottomOffset = bottomOffsetPixels;
    }

    public void setMarkerWithInfoWindow(Marker marker, View infoWindow) {
        this.marker = marker;
        this.infoWindow = infoWindow;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (map != null && marker != null && marker.isInfoWindowShown() && infoWindow != null) {
            Point p = map.getProjection().toScreenLocation(marker.getPosition());
            // The shift is applied to a copy, so the original event reaches the map unchanged; the
            // copy is recycled afterwards.
            MotionEvent copy = MotionEvent.obtain(ev);
            // The window is centred above the marker with its bottom bottomOffset pixels up, so
            // local x = x - p.x + width/2 and local y = y - p.y + height + bottomOffset. With the
            // marker at (500, 800), a 200 by 100 window and offset 40, a touch at (450, 700)
            // becomes (50, 40).
            copy.offsetLocation(-p.x + infoWindow.getWidth() / 2f, -p.y + infoWindow.getHeight() + bottomOffset);
            boolean taken = infoWindow.dispatchTouchEvent(copy);
            copy.recycle();
            if (taken) {
                return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
