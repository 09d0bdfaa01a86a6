/*
 * Runs history playback for one device whatever the map engine, keeping the loaded points, the
 * playback position and the running totals, while subclasses do the drawing. A query clears
 * everything and asks for the first page of the chosen span. Each reply appends to trackPoints and
 * starts playing if it was the first page or playback had stopped at the end. A Handler tick every
 * PLAY_INTERVAL ms moves playbackIndex on by one and calls updatePlayback. The subclass calls
 * loadMore, updateMileage, updateSpeed and selectPoint from there. Service callbacks are
 * registered in onCreate and removed in onDestroy.
 */
package com.quavivio.app.all.activity;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.R;
import com.quavivio.app.all.bean.Device;
import com.quavivio.app.all.bean.DeviceState;
import com.quavivio.app.all.bean.TrackPoint;
import com.quavivio.app.all.map.SpeedFormatter;
import com.quavivio.app.all.service.ActivityService;
import com.quavivio.app.all.widget.ZoomControlView;
import com.quavivio.app.framework.app.Result;
import com.quavivio.app.framework.util.TimeFormatUtil;
import com.quavivio.app.newbusiness.ui.base.BaseActivityY;
import com.quavivio.app.util.AppSettings;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import javax.microedition.khronos.opengles.GL10;

/**
 * Plays back a device's history (extra "device_data"). The user picks a day and a time span; the
 * points of the span load a page at a time (the next page when playback passes half of what is
 * loaded, up to 10000 points), and a timer moves the car along them. The seek bar jumps to a
 * part; the end of the track shows the last point. Each map engine's screen draws the car, the
 * line and the markers through the hooks.
 */
public abstract class HistoryParentActivity extends BaseActivityY implements View.OnClickListener,
        ActivityService.RequestCallback {
    /** Points asked for in one request. */
    protected static final int PAGE_SIZE = 20;
    /** Milliseconds between two played points. */
    protected static final int PLAY_INTERVAL = 100;
    /**
     * The only message the handler acts on; removing it stops the tick.
     */
    private static final int MSG_PLAY = 1;

    /**
     * Held while trackPoints is appended to in the reply and while reset clears the state.
     */
    protected final Object lock = new Object();
    protected ViewGroup mapContainer;
    /** The zoom buttons over the map. */
    protected ZoomControlView mapHelper;
    /** The device played back. */
    protected Device appData;
    /**
     * All points of the current query in the order received. It grows one page per reply until a
     * short page arrives or 10000 points are loaded.
     */
    protected final List<TrackPoint> trackPoints = new ArrayList<TrackPoint>();
    /** 1-based index of the last point played. */
    protected int playbackIndex;
    /** Metres driven up to the last point played. */
    protected double mileage;
    /** Seconds driven up to the last point played. */
    protected long elapsedTime;
    /** Points marked on the map, in the order they were marked. */
    protected final List<TrackPoint> pendingPoints = new ArrayList<TrackPoint>();
    /** The last point counted into mileage and time. */
    protected TrackPoint lastPoint;
    /** Points drawn since the line was last rebuilt. */
    protected int segmentCount;
    /** Stays met so far. */
    protected int pauseCount;
    /** Leave stays out of the line. */
    protected boolean filterStaypoints;
    protected SeekBar progressBar;
    protected TextView mileageView;
    protected TextView timeView;
    protected TextView speedView;
    /** End of the asked span, seconds. */
    protected long loadedEndTime;
    /** The span end up to which more points were last asked for; no second request for it. */
    protected long lastRequestTime;
    /** Where loading starts again after the point cap, seconds. */
    protected long resumeTime;
    protected TrackPoint selectedPoint;
    /** The window showing a point's time, speed and place. */
    protected View staypointInfoView;
    /**
     * Created in onCreate with a weak reference to the screen, so a queued tick does not keep a
     * closed screen alive.
     */
    protected Handler handler;

    private ActivityService service;
    private int historyRequestId = -1;
    /**
     * The tick reschedules itself only while playing is true. atEnd is set when selectPoint runs
     * at or past the last loaded point; after that, play rewinds to the start and a new page
     * resumes playback.
     */
    private boolean playing, atEnd, satellite;
    private Button playButton;
    private TextView dateView, startView, endView;
    private ImageButton satelliteButton;
    /**
     * Midnight of the chosen day in local time; query adds the span's minutes to it.
     */
    private final Calendar day = Calendar.getInstance();
    /**
     * The span in minutes after midnight, from 00:00 to 23:59 by default.
     */
    private int startMinutes = 0, endMinutes = 23 * 60 + 59;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        appData = (Device) getIntent().getSerializableExtra("device_data");
        handler = new PlayHandler(this);
        mapContainer = (ViewGroup) findViewById(R.id.map_container);
        // The Google map fragment in the shared layout starts hidden here.
        findViewById(R.id.googleMapFragment).setVisibility(View.GONE);
        mapHelper = (ZoomControlView) findViewById(R.id.zoomControl);
        progressBar = (SeekBar) findViewById(R.id.history_seek);
        mileageView = (TextView) findViewById(R.id.history_mileage);
        timeView = (TextView) findViewById(R.id.history_time);
        speedView = (TextView) findViewById(R.id.history_speed);
        playButton = (Button) findViewById(R.id.history_play);
        dateView = (TextView) findViewById(R.id.history_date);
        startView = (TextView) findViewById(R.id.history_start);
        endView = (TextView) findViewById(R.id.history_end);
        satelliteButton = (ImageButton) findViewById(R.id.nav_map);
        satelliteButton.setBackgroundResource(AppSettings.getInstance(this).getNavMapIcon());
        ImageButton back = (ImageButton) findViewById(R.id.left_button);
        back.setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.title_text)).setText(R.string.history_title);
        // All these buttons share onClick, which branches on the view id.
        for (View v : new View[]{back, playButton, dateView, startView, endView, satelliteButton,
                findViewById(R.id.history_prev_day), findViewById(R.id.history_next_day), findViewById(R.id.history_query)}) {
            v.setOnClickListener(this);
        }
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // A drag does nothing when no points are loaded. It clears atEnd so that pressing
                // play after a seek does not rewind.
                if (!trackPoints.isEmpty()) {
                    atEnd = false;
                    seekTo(seekBar.getProgress());
                }
            }
        });
        // Inflated once with no parent, then refilled each time a point's info is shown.
        staypointInfoView = LayoutInflater.from(this).inflate(R.layout.history_point_info, null);
        // Zeroing the time fields makes day midnight, so dayStart in query is that day's first
        // second.
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        showSpan();
        // In this case service stays null, which is why onDestroy checks it.
        if (appData == null || appData.state == null) {
            // nothing to play back: the screens draw an empty map while closing
            appData = new Device();
            appData.state = new DeviceState();
            finish();
            return;
        }
        service = ActivityService.getInstance(this);
        service.addCallback(this);
    }

    @Override
    protected void onPause() {
        // Leaving the screen stops the tick, and playback does not resume by itself on return.
        setPlaying(false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Drops any queued tick so none runs after teardown.
        handler.removeMessages(MSG_PLAY);
        if (service != null) {
            service.removeCallback(this);
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.left_button) {
            finish();
        } else if (id == R.id.history_play) {
            // With nothing loaded, play starts a query; otherwise it toggles playback, first
            // rewinding to 0 if the end had been reached.
            if (trackPoints.isEmpty()) {
                query();
            } else {
                if (atEnd) {
                    atEnd = false;
                    seekTo(0);
                }
                setPlaying(!playing);
            }
        } else if (id == R.id.history_prev_day || id == R.id.history_next_day) {
            // Changing the day only updates the labels; nothing is reloaded until a query.
            day.add(Calendar.DAY_OF_MONTH, id == R.id.history_prev_day ? -1 : 1);
            showSpan();
        } else if (id == R.id.history_date) {
            new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                    day.set(year, month, dayOfMonth);
                    showSpan();
                }
            }, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH)).show();
        } else if (id == R.id.history_start || id == R.id.history_end) {
            // One picker serves both ends of the span, and start decides which field gets the
            // result. For example, 8:30 is stored as 510.
            final boolean start = id == R.id.history_start;
            int minutes = start ? startMinutes : endMinutes;
            new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    if (start) {
                        startMinutes = hourOfDay * 60 + minute;
                    } else {
                        endMinutes = hourOfDay * 60 + minute;
                    }
                    showSpan();
                }
            }, minutes / 60, minutes % 60, true).show();
        } else if (id == R.id.history_query) {
            query();
        } else if (id == R.id.nav_map) {
            satellite = !satellite;
            satelliteButton.setBackgroundResource(satellite ? AppSettings.getInstance(this).getNavMapSelectedIcon()
                    : AppSettings.getInstance(this).getNavMapIcon());
            setSatellite(satellite);
        }
    }

    private void showSpan() {
        dateView.setText(TimeFormatUtil.formatDate(day.getTimeInMillis()));
        // For example, 510 minutes shows as "08:30".
        startView.setText(String.format(Locale.CHINA, "%02d:%02d", startMinutes / 60, startMinutes % 60));
        endView.setText(String.format(Locale.CHINA, "%02d:%02d", endMinutes / 60, endMinutes % 60));
    }

    /** Loads the chosen span from its start; a span that does not run forward is refused. */
    private void query() {
        // A span whose end is equal to or before its start, such as 10:00 to 10:00, is refused.
        if (startMinutes >= endMinutes) {
            Toast.makeText(this, R.string.history_time_error, Toast.LENGTH_SHORT).show();
            return;
        }
        reset();
        // For a span of 08:30 to 09:15, points run from dayStart + 30600 to dayStart + 33359. The
        // added 59 seconds make the end minute inclusive.
        long dayStart = day.getTimeInMillis() / 1000;
        loadedEndTime = dayStart + endMinutes * 60L + 59;
        requestPoints(dayStart + startMinutes * 60L);
    }

    /** Asks for the points after fromTime (seconds), up to the end of the span. */
    protected void loadMore(long fromTime) {
        // The +1 keeps the point at fromTime, already loaded, from coming back in the next page.
        requestPoints(fromTime + 1);
    }

    private void requestPoints(long from) {
        // Each page covers up to PAGE_SIZE points, ending no later than loadedEndTime. A new
        // request overwrites historyRequestId, so only the latest reply is used.
        historyRequestId = service.getHistory(hashCode(), AllOnlineApp.sToken.access_token, AllOnlineApp.sAccount,
                appData.imei, from, loadedEndTime, PAGE_SIZE, AppSettings.mapType);
    }

    @Override
    public void callback(int requestId, Result result) {
        // Replies to another request, or with any api code other than the one this request gets,
        // are ignored.
        if (requestId != historyRequestId || result.apiCode != 1004) {
            return;
        }
        // Cleared so a repeated delivery of the same reply is dropped.
        historyRequestId = -1;
        if (result.statusCode != 1) {
            Toast.makeText(this, TextUtils.isEmpty(result.errorMessage) ? getString(R.string.request_fail)
                    : result.errorMessage, Toast.LENGTH_SHORT).show();
            return;
        }
        @SuppressWarnings("unchecked")
        List<TrackPoint> page = (List<TrackPoint>) result.mResult;
        if (page == null) {
            page = new ArrayList<TrackPoint>();
        }
        boolean first = trackPoints.isEmpty();
        // An empty first page means the span has no data. An empty later page just ends loading
        // below.
        if (first && page.isEmpty()) {
            Toast.makeText(this, R.string.history_no_data, Toast.LENGTH_SHORT).show();
            return;
        }
        synchronized (lock) {
            trackPoints.addAll(page);
        }
        // A full page may have more behind it, so 20 points means more and 13 means done. Loading
        // also stops once 10000 points are loaded.
        boolean more = page.size() == PAGE_SIZE && trackPoints.size() < 10000;
        // 0 while more pages may come, and the span end once none will, which is the value the
        // subclass checks before asking again.
        lastRequestTime = more ? 0 : loadedEndTime;
        if (!more) {
            // The end marker is drawn only once the last page is in, at the last loaded point.
            drawEndMarker(trackPoints.get(trackPoints.size() - 1));
        }
        // The first page starts playback, and a page that arrives after playback ran out of points
        // resumes it.
        if (first || atEnd) {
            atEnd = false;
            setPlaying(true);
        }
    }

    private void setPlaying(boolean play) {
        playing = play;
        playButton.setText(play ? R.string.history_pause : R.string.history_play);
        // Any pending tick is removed first, so toggling never leaves two ticks queued.
        handler.removeMessages(MSG_PLAY);
        if (play) {
            handler.sendEmptyMessageDelayed(MSG_PLAY, PLAY_INTERVAL);
        }
    }

    /** One tick: plays the next point if there is one. */
    private void playNext() {
        // Once playback has caught up with the loaded points, the tick only reschedules itself
        // until another page arrives or playback stops.
        if (playing && playbackIndex < trackPoints.size()) {
            playbackIndex++;
            updatePlayback(playbackIndex);
        }
        if (playing) {
            handler.sendEmptyMessageDelayed(MSG_PLAY, PLAY_INTERVAL);
        }
    }

    private static class PlayHandler extends Handler {
        private final WeakReference<HistoryParentActivity> ref;

        PlayHandler(HistoryParentActivity activity) {
            ref = new WeakReference<HistoryParentActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            HistoryParentActivity a = ref.get();
            // Once the screen has been collected, ref.get() is null and the message is dropped.
            if (a != null && msg.what == MSG_PLAY) {
                a.playNext();
            }
        }
    }

    /** A stay: the device stood there (speed -1). */
    protected boolean isStaypoint(TrackPoint point) {
        return point != null && point.speed == -1;
    }

    /** Two points at the same place to five decimals (about a metre). */
    protected boolean isSameSpot(TrackPoint a, TrackPoint b) {
        // Rounding after scaling by 100000 compares to 1e-5 degrees. For example, 30.123454 and
        // 30.123449 both round to 3012345.
        return Math.round(a.lat * 100000) == Math.round(b.lat * 100000)
                && Math.round(a.lng * 100000) == Math.round(b.lng * 100000);
    }

    /** Adds the way from the previous point and shows the mileage. */
    protected void updateMileage(TrackPoint previous, TrackPoint point) {
        if (previous != null) {
            // The first point, with no previous point, adds nothing. The distance in metres comes
            // from the subclass.
            mileage += distance(previous, point);
        }
        mileageView.setText(getString(R.string.label_mileage) + com.quavivio.app.framework.util.StringUtils.formatMileage(this, mileage));
    }

    /** Counts the time from the previous point, and the stays. */
    protected void updateSpeed(TrackPoint previous, TrackPoint point) {
        // Only forward time counts. A point stamped at or before the previous one adds nothing, so
        // going from 100 to 95 adds 0.
        if (previous != null && point.gps_time > previous.gps_time) {
            elapsedTime += point.gps_time - previous.gps_time;
        }
        if (isStaypoint(point)) {
            pauseCount++;
        }
    }

    /** The track ends here (or the user picked the point): it is marked and shown, and playback stops. */
    protected void selectPoint(TrackPoint point) {
        // atEnd is true only when the point is at or past the last loaded index, so picking a
        // point mid-track does not make the next play rewind.
        atEnd = playbackIndex >= trackPoints.size();
        setPlaying(false);
        selectedPoint = point;
        // The point is recorded in pendingPoints as well as marked on the map.
        pendingPoints.add(point);
        addPointMarker(point);
        showPointInfo(point);
    }

    /** Starts over from resumeTime, after the user chose to go on past the point cap. */
    protected void restartPlayback() {
        // loadedEndTime is kept from the last query, so the restart runs to the same span end.
        reset();
        requestPoints(resumeTime);
    }

    /** Shows the point's time, speed and place in the info window over it. */
    protected void showPointInfo(TrackPoint point) {
        ((TextView) staypointInfoView.findViewById(R.id.point_time)).setText(TimeFormatUtil.formatDateTime(point.gps_time * 1000L));
        ((TextView) staypointInfoView.findViewById(R.id.point_speed)).setText(getString(R.string.label_speed)
                + SpeedFormatter.format(point.speed));
        ((TextView) staypointInfoView.findViewById(R.id.point_mileage)).setText(getString(R.string.label_mileage)
                + com.quavivio.app.framework.util.StringUtils.formatMileage(this, mileage));
        // The bundle tags the window as a stay-point overlay and carries the point itself for the
        // subclass.
        Bundle extra = new Bundle();
        extra.putString("type", "overlay_staypoint");
        extra.putSerializable("TrackPoint", point);
        showInfoWindow(point, extra);
    }

    /** The icon of a marked point. */
    protected View createPointView() {
        ImageView v = new ImageView(this);
        v.setImageResource(R.drawable.point_p);
        return v;
    }

    /** Draws a dot of the width at p into a GL frame of the map. */
    protected void drawLine(GL10 gl, int color, PointF p, float width) {
        // 8 bytes hold the two floats of one x, y vertex. Native byte order lets GL read the
        // floats as written, and position(0) rewinds the buffer to its first float.
        FloatBuffer vertex = ByteBuffer.allocateDirect(8).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertex.put(p.x).put(p.y).position(0);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        // Each colour channel is scaled from 0–255 to the 0–1 range GL expects.
        gl.glColor4f(Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f, Color.alpha(color) / 255f);
        // The width becomes the GL point size, so the result is a single dot of that width.
        gl.glPointSize(width);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertex);
        gl.glDrawArrays(GL10.GL_POINTS, 0, 1);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    }

    /** Forgets the loaded points and the playback. */
    protected void reset() {
        // loadedEndTime, lastRequestTime and resumeTime are left as they are; query and the
        // history reply set them again.
        synchronized (lock) {
            setPlaying(false);
            trackPoints.clear();
            pendingPoints.clear();
            playbackIndex = 0;
            mileage = 0;
            elapsedTime = 0;
            lastPoint = null;
            segmentCount = 0;
            pauseCount = 0;
            selectedPoint = null;
            atEnd = false;
            progressBar.setProgress(0);
            mileageView.setText("");
            timeView.setText("");
            speedView.setText("");
        }
    }

    /** Draws the track up to value percent of the loaded points. */
    protected abstract void seekTo(int value);

    protected abstract void drawStartMarker(TrackPoint point);

    /**
     * Called from the reply once no more pages will come, with the last loaded point.
     */
    protected abstract void drawEndMarker(TrackPoint point);

    /** Plays the point of the 1-based index. */
    protected abstract void updatePlayback(int index);

    /**
     * Called with the new state each time the map button is pressed.
     */
    protected abstract void setSatellite(boolean satellite);

    /** Marks a point (its marker carries the point). */
    protected abstract void addPointMarker(TrackPoint point);

    /**
     * Called by showPointInfo after staypointInfoView is filled; extra carries the overlay type
     * and the point.
     */
    protected abstract void showInfoWindow(TrackPoint point, Bundle extra);

    /** Metres between two points. */
    protected abstract double distance(TrackPoint p1, TrackPoint p2);
}
