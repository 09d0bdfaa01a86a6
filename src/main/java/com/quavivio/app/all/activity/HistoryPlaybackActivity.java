/*
 * Replays a loaded track on the map, always under `lock`. `updatePlayback` advances one point at a
 * time, and `seekTo` rebuilds everything from the first point up to a progress percentage. Both
 * send points through `count`, which grows the line, updates mileage and speed and draws through
 * `show`. Subclasses supply the map calls. The inherited fields (`trackPoints`, `lastPoint`,
 * `mileage`, `playbackIndex` and the rest) are shared by every path and change only while the lock
 * is held.
 */
package com.quavivio.app.all.activity;

import com.quavivio.app.all.R;
import com.quavivio.app.all.bean.TrackPoint;
import com.quavivio.app.all.map.SpeedFormatter;
import com.quavivio.app.framework.util.TimeFormatUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * History playback for the engines whose screens draw it with a few map primitives (Baidu,
 * Tencent): the line grows point by point, the car moves with an icon coloured by speed, stays
 * get a dot, and the camera follows when the car leaves the view.
 */
abstract class HistoryPlaybackActivity extends HistoryParentActivity {
    /** The drawn line, {lat, lng} per point. */
    private final List<double[]> line = new ArrayList<double[]>();

    /** Removes every marker and line. */
    protected abstract void clearMap();

    /** Draws the line anew from its points. */
    protected abstract void drawTrack(List<double[]> line);

    /** Puts the car at the point, turned to its course. */
    protected abstract void moveCar(TrackPoint point, int iconRes);

    /**
     * Marks a stay point; called only for stay points that are not filtered out.
     */
    protected abstract void addStayDot(TrackPoint point);

    /**
     * Whether the position is visible now; when it is false, `show` pans the camera there.
     */
    protected abstract boolean isInView(double lat, double lng);

    protected abstract void panTo(double lat, double lng);

    @Override
    protected void reset() {
        synchronized (lock) {
            // The line belongs to this class, so the parent's `reset` cannot clear it; it is
            // cleared under the same lock before the parent resets its own state.
            line.clear();
            super.reset();
        }
    }

    @Override
    protected void seekTo(int value) {
        synchronized (lock) {
            clearMap();
            line.clear();
            pendingPoints.clear();
            mileage = 0;
            elapsedTime = 0;
            lastPoint = null;
            segmentCount = 0;
            pauseCount = 0;
            // `value` is a percentage from 0 to 100. With 250 points and `value` 40 the index is
            // 40*250/100 = 100, so points 0 to 99 are replayed. Multiplying before dividing keeps
            // integer division from cutting the result to zero.
            playbackIndex = value * trackPoints.size() / 100;
            if (!trackPoints.isEmpty()) {
                drawStartMarker(trackPoints.get(0));
            }
            // The skipped points are replayed silently (`show` false) to rebuild the line, mileage
            // and `lastPoint`, and the map is drawn once at the end.
            for (int i = 0; i < playbackIndex; i++) {
                count(trackPoints.get(i), false);
            }
            // `lastPoint` stays null when the index is 0 or the track is empty, so only the start
            // marker is drawn.
            if (lastPoint != null) {
                show(lastPoint);
            }
        }
    }

    @Override
    protected void updatePlayback(int index) {
        synchronized (lock) {
            int total = trackPoints.size();
            // `index` counts from 1: index n plays point n-1, and 0 or an index past the end is
            // ignored.
            if (index <= 0 || index > total) {
                return;
            }
            TrackPoint point = trackPoints.get(index - 1);
            // Progress is a whole percentage, e.g. index 50 of 200 gives 25.
            progressBar.setProgress(index * 100 / total);
            if (index == 1) {
                drawStartMarker(point);
            }
            count(point, true);
            TrackPoint last = trackPoints.get(total - 1);
            // Once half the points are played and the loaded track still ends before
            // `loadedEndTime`, more points are requested from the last point's time. Setting
            // `lastRequestTime` to `loadedEndTime` stops repeat requests until `loadedEndTime`
            // moves on.
            if (last.gps_time < loadedEndTime && index >= total / 2 && lastRequestTime < loadedEndTime) {
                loadMore(last.gps_time);
                lastRequestTime = loadedEndTime;
            }
            if (index == total) {
                selectPoint(last);
            }
        }
    }

    /** Counts a point into the line, mileage and time; a point at the last one's place is passed over. */
    private void count(TrackPoint point, boolean show) {
        // A point at the same spot as the last one changes nothing, not even the speed or
        // `lastPoint`.
        if (lastPoint != null && isSameSpot(lastPoint, point)) {
            return;
        }
        // With `filterStaypoints` on, a stay point leaves the line, the mileage and the display
        // alone, but it still updates the speed and becomes `lastPoint`.
        if (!filterStaypoints || !isStaypoint(point)) {
            line.add(new double[]{point.lat, point.lng});
            if (isStaypoint(point)) {
                addStayDot(point);
            }
            // Mileage is measured from `lastPoint`, even when that point was a filtered stay.
            updateMileage(lastPoint, point);
            if (show) {
                show(point);
            }
        }
        updateSpeed(lastPoint, point);
        lastPoint = point;
    }

    private void show(TrackPoint point) {
        drawTrack(line);
        // Above 120 gives red, above 80 up to 120 yellow, above 0 green, and 0 or less blue; e.g.
        // speed 95 gives yellow.
        int icon = point.speed > 120 ? R.drawable.car_red : point.speed > 80 ? R.drawable.car_yellow
                : point.speed > 0 ? R.drawable.car_green : R.drawable.car_blue;
        moveCar(point, icon);
        // The `1000L` factor makes the product a long before it is formatted.
        timeView.setText(TimeFormatUtil.formatDateTime(point.gps_time * 1000L));
        speedView.setText(getString(R.string.label_speed) + SpeedFormatter.format(point.speed));
        // The camera moves only when the car has left the visible area.
        if (!isInView(point.lat, point.lng)) {
            panTo(point.lat, point.lng);
        }
    }
}
