/*
 * Holds the shared state and controls of the fence editor and leaves the map to subclasses through
 * the abstract hooks. onCreate reads the device and fence extras, wires every button to onClick,
 * and asks ActivityService for the fence only when none was passed in. Every reply returns through
 * callback, which matches it against the three stored request ids. Saving runs in two steps:
 * saveFence opens the loading dialog and creates newFence, then the subclass fills newFence and
 * calls submitFence, or calls cancelSave if there is nothing to send. The seek bar sets radius,
 * asks the subclass to refit the map, and then redraws the overlay circle.
 */
package com.quavivio.app.all.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.R;
import com.quavivio.app.all.bean.Device;
import com.quavivio.app.all.bean.DeviceState;
import com.quavivio.app.all.bean.Fence;
import com.quavivio.app.all.service.ActivityService;
import com.quavivio.app.framework.app.Result;
import com.quavivio.app.framework.widget.LoadingDialog;
import com.quavivio.app.newbusiness.ui.base.BaseActivityY;
import com.quavivio.app.util.AppSettings;

/**
 * Sets a device's fence (extras "IMEI": the Device, "FENCE": its Fence if it has one): a circle of
 * the chosen radius around the map's centre under the pin, or a polygon of the corners the user
 * taps. Saving sends it (1009) and returns "newFence"; the title's switch turns a fence on or off
 * (1015) and returns "switch". Each map engine's screen draws the map through the hooks.
 */
public abstract class SetFenceParentActivity extends BaseActivityY implements View.OnClickListener,
        ActivityService.RequestCallback {
    protected Device device;
    /** The device's fence as loaded; null while it has none. */
    protected Fence fence;
    /** The fence being saved. */
    protected Fence newFence;
    /** Radius of the circle, metres: (seek bar progress + 2) * 100. */
    protected int radius = 200;
    /**
     * True shows the centre pin, circle overlay and seek bar; false shows the polygon controls
     * instead. showMode applies it to the views.
     */
    protected boolean circleMode = true;
    /** The radius in pixels at the present zoom, for the circle drawn over the map. */
    protected float radiusPixels;
    protected float lastZoom = -1;
    protected float maxZoom, minZoom;
    /**
     * Size of the map view in pixels; while either value is 0, updateRadiusPixels only updates the
     * text and draws no circle.
     */
    protected int mapWidth, mapHeight;
    protected ViewGroup mapContainer;
    protected ImageButton zoomInButton, zoomOutButton;
    protected SeekBar radiusSeekBar;

    private ActivityService service;
    private LoadingDialog loadingDialog;
    /**
     * Ids of the replies callback waits for; -1 means no request of that kind is pending, so a
     * reply with any other id is dropped.
     */
    private int fenceRequestId = -1, saveRequestId = -1, switchRequestId = -1;
    private ImageButton switchButton;
    private ImageView rangeImage, centerPin;
    private TextView rangeText, tipText, circleTab, polygonTab;
    private View rangeLayout, circleLayout, polygonLayout;
    /**
     * Shared by every redraw of the overlay: the fill paints the translucent disc and the stroke
     * its 3-pixel outline.
     */
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG), strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_fence);
        device = (Device) getIntent().getSerializableExtra("IMEI");
        fence = (Fence) getIntent().getSerializableExtra("FENCE");
        mapContainer = (ViewGroup) findViewById(R.id.map_container);
        zoomInButton = (ImageButton) findViewById(R.id.ibtn_zoom_in);
        zoomOutButton = (ImageButton) findViewById(R.id.ibtn_zoom_out);
        radiusSeekBar = (SeekBar) findViewById(R.id.sbar_range);
        switchButton = (ImageButton) findViewById(R.id.ibtn_switch);
        rangeImage = (ImageView) findViewById(R.id.img_range);
        centerPin = (ImageView) findViewById(R.id.pin);
        rangeText = (TextView) findViewById(R.id.tv_range);
        tipText = (TextView) findViewById(R.id.fence_tip);
        circleTab = (TextView) findViewById(R.id.fence_circle);
        polygonTab = (TextView) findViewById(R.id.fence_polygon);
        rangeLayout = findViewById(R.id.seekbar_rl);
        circleLayout = findViewById(R.id.choose_circle_fence);
        polygonLayout = findViewById(R.id.choose_polygon_fence);
        ((TextView) findViewById(R.id.title_text)).setText(R.string.fence);
        findViewById(R.id.left_button).setVisibility(View.VISIBLE);
        for (int id : new int[]{R.id.left_button, R.id.ibtn_switch, R.id.ibtn_mylocation, R.id.ibtn_zoom_in,
                R.id.ibtn_zoom_out, R.id.increaseBtn, R.id.reduceBtn, R.id.btn_set_fence, R.id.fence_circle,
                R.id.fence_polygon, R.id.reset_polygon_fence, R.id.set_polygon_fence}) {
            findViewById(id).setOnClickListener(this);
        }
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(0x665670BB);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(0xFF5670BB);
        strokePaint.setStrokeWidth(3);
        radiusSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress maps to radius in 100 m steps, with 200 m at zero: progress 3 gives (3
                // + 2) * 100 = 500.
                radius = (progress + 2) * 100;
                // The subclass first reframes the map for the new radius, and only then is the
                // overlay redrawn from radiusPixels.
                fitRadius(false);
                updateRadiusPixels(false);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Puts the views into the default circle mode before any early return.
        showMode();
        if (device == null || device.state == null) {
            // nothing to fence: the screens draw an empty map while closing
            device = new Device();
            device.state = new DeviceState();
            // finish() does not stop a subclass's own onCreate, which goes on after super.onCreate
            // returns; the return only skips the service setup here.
            finish();
            return;
        }
        service = ActivityService.getInstance(this);
        service.addCallback(this);
        // A fence passed in the extras is used as is, with no request, so fenceRequestId stays -1.
        if (fence == null) {
            // hashCode() identifies this activity to the service; the same value is passed with
            // the save and switch requests.
            fenceRequestId = service.getFence(hashCode(), AllOnlineApp.sToken.access_token, AllOnlineApp.sAccount,
                    AppSettings.mapType, device.imei, new String[0]);
        }
        showSwitch();
    }

    @Override
    protected void onDestroy() {
        if (service != null) {
            service.removeCallback(this);
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
    }

    /** Sets the tabs and the seek bar to the loaded fence; the screens then draw it. */
    protected void showFence() {
        if (fence != null && !TextUtils.isEmpty(fence.id)) {
            // Only shapeType 2 selects polygon mode; any other value, including 0, is treated as a
            // circle.
            circleMode = fence.shapeType != 2;
            if (fence.shapeType == 1 && fence.radius > 0) {
                radius = fence.radius;
                // Inverse of the seek bar formula: a radius of 700 sets progress 700 / 100 - 2 =
                // 5.
                radiusSeekBar.setProgress(fence.radius / 100 - 2);
            }
        }
        // Reapplies the mode and the switch after the reply has replaced fence.
        showMode();
        showSwitch();
    }

    protected void switchToCircle() {
        circleMode = true;
        showMode();
    }

    protected void switchToPolygon() {
        circleMode = false;
        showMode();
    }

    /** Draws the circle of radiusPixels over the map's centre and shows the radius. */
    protected void updateRadiusPixels(boolean targetToCar) {
        rangeText.setText(getString(R.string.fence_range, radius));
        // The text updates whatever the size; the circle needs a measured map.
        if (mapWidth <= 0 || mapHeight <= 0) {
            return;
        }
        // A new full-size bitmap is drawn at each call and set as rangeImage's background, so the
        // disc is centred on the map where the pin stands.
        Bitmap bitmap = Bitmap.createBitmap(mapWidth, mapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawCircle(mapWidth / 2f, mapHeight / 2f, radiusPixels, fillPaint);
        canvas.drawCircle(mapWidth / 2f, mapHeight / 2f, radiusPixels, strokePaint);
        rangeImage.setBackground(new BitmapDrawable(getResources(), bitmap));
    }

    private void showMode() {
        int circle = circleMode ? View.VISIBLE : View.GONE;
        rangeLayout.setVisibility(circle);
        centerPin.setVisibility(circle);
        rangeImage.setVisibility(circle);
        circleLayout.setVisibility(circle);
        polygonLayout.setVisibility(circleMode ? View.GONE : View.VISIBLE);
        tipText.setText(circleMode ? R.string.set_fence_mess : R.string.set_polygon_fence_tip);
        circleTab.setTextColor(getResources().getColor(circleMode ? R.color.fence_white : R.color.fence_black));
        circleTab.setBackgroundColor(getResources().getColor(circleMode ? R.color.title_bar_bg : R.color.fence_white));
        polygonTab.setTextColor(getResources().getColor(circleMode ? R.color.fence_black : R.color.fence_white));
        polygonTab.setBackgroundColor(getResources().getColor(circleMode ? R.color.fence_white : R.color.title_bar_bg));
        rangeText.setText(getString(R.string.fence_range, radius));
    }

    private void showSwitch() {
        // The switch shows only for a fence with a non-empty id; validateFlag 1 is drawn as on and
        // any other value as off.
        boolean has = fence != null && !TextUtils.isEmpty(fence.id);
        switchButton.setVisibility(has ? View.VISIBLE : View.GONE);
        if (has) {
            switchButton.setBackgroundResource(fence.validateFlag == 1 ? R.drawable.fence_switch_on : R.drawable.fence_switch_off);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.left_button) {
            finish();
        } else if (id == R.id.ibtn_switch) {
            showSaving();
            // Asks for the opposite of the present flag: 1 asks for 0, and anything else asks for
            // 1. Only the reply in callback changes the button.
            switchRequestId = service.switchFence(hashCode(), AllOnlineApp.sToken.access_token, fence.id,
                    fence.validateFlag == 1 ? 0 : 1, AllOnlineApp.sAccount, AppSettings.mapType, device.imei);
        } else if (id == R.id.ibtn_mylocation) {
            moveTo(device.state.lat, device.state.lng);
        } else if (id == R.id.ibtn_zoom_in) {
            zoomIn();
        } else if (id == R.id.ibtn_zoom_out) {
            zoomOut();
        } else if (id == R.id.increaseBtn) {
            // The plus and minus buttons move the bar one step (100 m), kept within 0 and the
            // bar's maximum; the seek bar listener then updates the radius.
            radiusSeekBar.setProgress(Math.min(radiusSeekBar.getMax(), radiusSeekBar.getProgress() + 1));
        } else if (id == R.id.reduceBtn) {
            radiusSeekBar.setProgress(Math.max(0, radiusSeekBar.getProgress() - 1));
        } else if (id == R.id.fence_circle) {
            switchToCircle();
        } else if (id == R.id.fence_polygon) {
            switchToPolygon();
        } else if (id == R.id.reset_polygon_fence) {
            clearFence();
        } else if (id == R.id.btn_set_fence || id == R.id.set_polygon_fence) {
            // the trial account may look but not change
            if ("体验用户".equals(AllOnlineApp.sAccount)) {
                Toast.makeText(this, R.string.modify_warm, Toast.LENGTH_SHORT).show();
            } else {
                saveFence();
            }
        }
    }

    private void showSaving() {
        // Times out after 30 s; cancel or timeout reset the save and switch ids, so a late reply
        // is then dropped by callback.
        loadingDialog = LoadingDialog.show(this, "", getString(R.string.loading_set_fence), true, 30 * 1000,
                new LoadingDialog.LoadingDialogListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        saveRequestId = switchRequestId = -1;
                    }

                    @Override
                    public void onTimeout(DialogInterface dialog) {
                        saveRequestId = switchRequestId = -1;
                        Toast.makeText(SetFenceParentActivity.this, R.string.request_fail, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /** Starts a save; the screen then sends its shape with submitFence and fills newFence. */
    protected void saveFence() {
        showSaving();
        // The shape fields are left for the subclass; after a successful save callback copies them
        // onto fence.
        newFence = new Fence();
        newFence.imei = device.imei;
        newFence.validateFlag = Fence.SWITCH_ON;
    }

    /** The save stopped before anything was sent. */
    protected void cancelSave() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        newFence = null;
    }

    /** Sends the shape: type 1 circle "lat,lng,radius", 2 polygon "lng,lat;lng,lat;...". */
    protected void submitFence(String param, int shapeType) {
        // The reply is matched by saveRequestId; a second save before it arrives replaces the id,
        // so only the later reply is handled.
        saveRequestId = service.updateFence(hashCode(), AllOnlineApp.sToken.access_token, shapeType, param, 1,
                AllOnlineApp.sAccount, AppSettings.mapType, device.imei);
    }

    @Override
    public void callback(int requestId, Result result) {
        // Replies for other requests, and for requests whose ids were reset on cancel or timeout,
        // are ignored.
        if (requestId != fenceRequestId && requestId != saveRequestId && requestId != switchRequestId) {
            return;
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        // Status -10 shows the network error, and any other status except 1 shows the server's
        // message or a generic failure; only status 1 reaches the success branches.
        if (result.statusCode == -10) {
            Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show();
        } else if (result.statusCode != 1) {
            Toast.makeText(this, TextUtils.isEmpty(result.errorMessage) ? getString(R.string.request_fail)
                    : result.errorMessage, Toast.LENGTH_SHORT).show();
        } else if (requestId == fenceRequestId) {
            fence = (Fence) result.mResult;
            showFence();
        } else if (requestId == saveRequestId && newFence != null) {
            Toast.makeText(this, R.string.add_fence_success, Toast.LENGTH_SHORT).show();
            // An existing fence keeps its id and other fields but takes the new shape and the on
            // flag; a first fence becomes newFence itself.
            if (fence != null) {
                fence.shapeType = newFence.shapeType;
                fence.shapeParam = newFence.shapeParam;
                fence.lat = newFence.lat;
                fence.lng = newFence.lng;
                fence.radius = newFence.radius;
                fence.validateFlag = Fence.SWITCH_ON;
            } else {
                fence = newFence;
            }
            // The caller gets the whole fence under "newFence", and the app-wide isSetFence flag
            // is raised before the screen closes.
            setResult(RESULT_OK, new Intent().putExtra("newFence", fence));
            AllOnlineApp.isSetFence = true;
            finish();
        } else if (requestId == switchRequestId) {
            // Takes the flag from the server's reply rather than the value asked for; the screen
            // stays open, with "switch" as its result.
            fence.validateFlag = ((Fence) result.mResult).validateFlag;
            showSwitch();
            Toast.makeText(this, fence.validateFlag == 1 ? R.string.switch_fence_on_toast
                    : R.string.switch_fence_off_toast, Toast.LENGTH_SHORT).show();
            setResult(RESULT_OK, new Intent().putExtra("switch", fence.validateFlag));
        }
        // Only the fence lookup id is cleared after its reply; the save and switch ids stay as
        // they were set.
        fenceRequestId = requestId == fenceRequestId ? -1 : fenceRequestId;
    }

    /** The window shown over a marker: the circle's radius. */
    protected View createInfoWindow() {
        // Built fresh at each call with the present radius, so a window shown earlier keeps the
        // old value.
        TextView v = new TextView(this);
        v.setText(getString(R.string.fence_range, radius));
        v.setBackgroundColor(0xFFFFFFFF);
        v.setPadding(8, 4, 8, 4);
        return v;
    }

    protected int pixelDistance(Point p1, Point p2) {
        int dx = p1.x - p2.x, dy = p1.y - p2.y;
        // Euclidean distance rounded down: points (0,0) and (3,4) give 5.
        return (int) Math.sqrt(dx * dx + dy * dy);
    }

    /** Frames the circle of the radius around the device (true) or the map's centre. */
    protected abstract void fitRadius(boolean targetToCar);

    /**
     * Called by the location button with the device's last reported latitude and longitude.
     */
    protected abstract void moveTo(double lat, double lng);

    protected abstract void zoomIn();

    protected abstract void zoomOut();

    /** Removes the drawn corners and the loaded polygon, and goes back to the device. */
    protected abstract void clearFence();
}
