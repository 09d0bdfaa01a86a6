/*
 * Lets the user draw a geofence for one device on a Google map and send it to the server, as
 * either a circle or a polygon. onCreate reads the fence and device from the intent, binds views,
 * gets the map, adds the device marker and wires listeners, then showTabDialog either draws the
 * given fence or asks the server for it. In circle mode the center is the camera target under a
 * fixed pin, the radius comes from a seek bar, and the circle is drawn as a screen-space bitmap.
 * In polygon mode each map tap adds a draggable corner marker. Submit and on/off requests go out
 * through ActivityService, and their replies come back through callback, matched by request id and
 * apiCode.
 */
package com.quavivio.app.all.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.R;
import com.quavivio.app.all.bean.Device;
import com.quavivio.app.all.bean.Fence;
import com.quavivio.app.all.map.overlay.CircleOverlay;
import com.quavivio.app.all.service.ActivityService;
import com.quavivio.app.framework.app.BaseActivity;
import com.quavivio.app.framework.app.Result;
import com.quavivio.app.framework.widget.LoadingDialog;
import com.quavivio.app.util.AppSettings;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Acts as the listener for view clicks, service replies, camera changes, map taps and marker
 * drags. These handlers all read and write the shared fields below, so each one must keep
 * circleMode, markers and the request ids in step.
 */
public class GFenceActivity extends BaseActivity implements View.OnClickListener,
		ActivityService.RequestCallback, GoogleMap.OnCameraChangeListener, GoogleMap.OnMapClickListener,
		GoogleMap.OnMarkerClickListener, GoogleMap.OnMarkerDragListener {

	private TextView titleText, rangeText;
	private ImageButton leftButton, switchButton, myLocationButton,
			zoomInButton, zoomOutButton, increaseButton, reduceButton;
	private ImageView rangeImage, centerPin;
	private View centerAnchor;
	private Button setFenceButton, resetPolygonButton, setPolygonButton;
	private SeekBar rangeSeekBar;
	private GoogleMap map;
	private SupportMapFragment mapFragment;
	private UiSettings uiSettings;
	private Handler handler;
	/**
	 * Zoom at the last overlay redraw; -1 means none yet, so the first camera change always draws.
	 */
	private float lastZoom = -1f;
	/**
	 * fence is the saved fence being edited, and is null when none exists yet. pendingFence holds
	 * what the last submit sent, and is copied into fence only when the server confirms it.
	 */
	private Fence fence, pendingFence;
	private Device device;
	/**
	 * Circle radius in metres. The default 200 matches seek bar progress 0, since the bar maps
	 * progress p to (p + 2) * 100.
	 */
	private int fenceRadius = 200;
	/**
	 * Ids of the outstanding submit and on/off requests; -1 means none. Cancel or timeout resets
	 * them, so a late reply no longer matches.
	 */
	private int addFenceRequestId = -1, switchFenceRequestId = -1;
	private LoadingDialog loadingDialog;
	private String phoneNumber;
	private RelativeLayout rangeLayout, circleLayout;
	private LinearLayout shapeLayout, polygonLayout;
	private TextView circleTab, polygonTab, tipText;
	/**
	 * True while the circle editor is shown; map taps add polygon corners only when it is false.
	 */
	private boolean circleMode = true;
	private LatLng location;
	/**
	 * The single bitmap behind rangeImage; the old one is recycled before each redraw and in
	 * onDestroy.
	 */
	private Bitmap overlayBitmap;
	private Canvas overlayCanvas;
	private Paint fillPaint, strokePaint;

	private Polygon markerPolygon, fencePolygon;
	/**
	 * Polygon corners in tap order. Each marker's title is its index in this list, which the drag
	 * handlers use to find its neighbours.
	 */
	private ArrayList<Marker> markers = new ArrayList<Marker>();
	private String markerTitle = "";
	/**
	 * Indices in markers of the corners before and after the one being dragged, set in
	 * onMarkerDragStart.
	 */
	private int prevIndex = -1, nextIndex = -1;
	/**
	 * drawingLine joins the first two corners before a polygon exists; leftEdge and rightEdge are
	 * the temporary edges that follow a dragged corner.
	 */
	private Polyline drawingLine, leftEdge,
			rightEdge;
	/**
	 * Earth radius in metres, used to turn a ground distance into an angle.
	 */
	public static final double earthRadius = 6371009;
	@SuppressWarnings("unused")
	private BitmapDrawable unusedDrawable;
	@SuppressWarnings("unused")
	private Button unusedButton;

	private ActivityService requestService;

	/**
	 * Uses the fence passed in when there is one. Otherwise it asks the server, and the reply with
	 * apiCode 1008 stores the fence and calls refreshViews from callback.
	 */
	public void showTabDialog() {
		if (fence == null) {
			requestService
					.getFence(hashCode(), AllOnlineApp.sToken.access_token,
							AllOnlineApp.sAccount, AppSettings.mapType, device.imei,
							new String[0]);
		} else {
			refreshViews();
		}
	}

	/**
	 * Handles the replies to every request sent through the service. The switch button is
	 * re-enabled on any reply, so a second on/off tap is possible only after some reply arrives.
	 */
	@Override
	public void callback(int requestId, Result result) {
		switchButton.setEnabled(true);
		// A status of -10 is treated as a network error: the dialog closes and nothing else
		// changes.
		if (result.statusCode == -10) {
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
			Toast.makeText(GFenceActivity.this,
					getString(R.string.network_error), Toast.LENGTH_SHORT)
					.show();
			return;
		}
		if (result.statusCode == 1) {
			// A submit counts as successful only if the reply answers the current submit id. A
			// reply that arrives after cancel or timeout (id reset to -1) falls through without
			// closing the screen.
			if (requestId == addFenceRequestId
					&& result.apiCode == 1009) {
				Toast.makeText(GFenceActivity.this,
						getString(R.string.add_fence_success),
						Toast.LENGTH_SHORT).show();
				// The saved fence takes the submitted shape only when one existed; for a new fence
				// the result intent carries no "newFence" extra.
				if (pendingFence != null && fence != null) {
					fence.shapeType = pendingFence.shapeType;
					fence.shapeParam = pendingFence.shapeParam;
					fence.lat = pendingFence.lat;
					fence.lng = pendingFence.lng;
					fence.radius = pendingFence.radius;
				}
				Intent intent = new Intent();
				if (fence != null) {
					intent.putExtra("newFence", fence);
				}
				setResult(RESULT_OK, intent);
				AllOnlineApp.isSetFence = true;
				finish();
			} else if (requestId == switchFenceRequestId
					&& result.apiCode == 1015) {
				// The server confirmed the toggle, so the local flag flips (1 becomes 0, 0 becomes
				// 1) and the set button follows it.
				fence.validateFlag = fence.validateFlag == 1 ? 0 : 1;
				setSetFenceEnabled(fence.validateFlag);
				if (fence.validateFlag == 0) {
					Toast.makeText(GFenceActivity.this,
							getString(R.string.switch_fence_off_toast),
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(GFenceActivity.this,
							getString(R.string.switch_fence_on_toast),
							Toast.LENGTH_SHORT).show();
				}
				Intent intent = new Intent();
				intent.putExtra("switch", fence.validateFlag);
				setResult(RESULT_OK, intent);
			} else if (result.apiCode == 1008) {
				// Reply to the fetch from showTabDialog. If the result is null, refreshViews sets
				// up an empty circle editor around the device.
				fence = (Fence) result.mResult;
				refreshViews();
			} else if (result.apiCode == 1016) {
				// phoneNumber is stored on the fence only after the server accepts it.
				fence.phoneNum = phoneNumber;
			}
		} else {
			// Any other status shows the server's message, or a generic failure text when it has
			// none.
			if (!TextUtils.isEmpty(result.errorMessage)) {
				Toast.makeText(GFenceActivity.this, result.errorMessage,
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(GFenceActivity.this,
						getString(R.string.request_fail), Toast.LENGTH_SHORT)
						.show();
			}
		}
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
	}

	/**
	 * Rebuilds the editor from fence. shapeType 1 shows the circle tools and the saved circle,
	 * shapeType 2 shows the polygon tools and the saved polygon, and no fence starts a circle
	 * around the device. Any other shapeType leaves the views unchanged.
	 */
	private void refreshViews() {
		if (fence != null) {
			if (fence.shapeType == 1) {
				circleMode = true;
				// draw fence radius info
				rangeLayout.setVisibility(View.VISIBLE);
				centerPin.setVisibility(View.VISIBLE);
				centerAnchor.setVisibility(View.VISIBLE);
				rangeImage.setVisibility(View.VISIBLE);
				rangeText.setVisibility(View.VISIBLE);
				circleLayout.setVisibility(View.VISIBLE);
				polygonLayout.setVisibility(View.GONE);

				tipText.setText(getResources()
						.getString(R.string.set_fence_mess));
				circleTab.setTextColor(getResources().getColor(
						R.color.fence_white));
				polygonTab.setTextColor(getResources().getColor(
						R.color.fence_black));

				// The saved circle is drawn as a map overlay and kept in circleOverlay, so the tab
				// buttons can hide and show it.
				circleOverlay = new CircleOverlay(map, new LatLng(fence.lat, fence.lng),
						fence.radius);
				location = new LatLng(fence.lat, fence.lng);
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 14f));
				// Sets the bar by inverting (p + 2) * 100: a stored 500 m gives progress 3. If
				// that moves the bar, its listener recomputes fenceRadius from it and refits the
				// camera. A zero radius keeps the default 200.
				if (fence.radius > 0) {
					fenceRadius = fence.radius;
					rangeSeekBar.setProgress(fence.radius / 100 - 2);
				}
				// Fits the camera so the circle's east and west edges show. This replaces the zoom
				// 14 set above, but the center stays because both bound points share its latitude.
				zoomToRadius(location, fenceRadius);
			} else if (fence.shapeType == 2) {
				circleMode = false;
				rangeLayout.setVisibility(View.GONE);
				centerPin.setVisibility(View.GONE);
				centerAnchor.setVisibility(View.GONE);
				rangeImage.setVisibility(View.GONE);
				rangeText.setVisibility(View.GONE);
				circleLayout.setVisibility(View.GONE);
				polygonLayout.setVisibility(View.VISIBLE);
				tipText.setText(getResources().getString(
						R.string.set_polygon_fence_tip));
				circleTab.setTextColor(getResources().getColor(
						R.color.fence_black));
				polygonTab.setTextColor(getResources().getColor(
						R.color.fence_white));

				ArrayList<LatLng> fenceLatLngs = new ArrayList<LatLng>();
				// shapeParam holds "lng,lat" pairs separated by ";", as submitFence writes them.
				// split drops the trailing empty piece, so "114.1,22.5;114.2,22.6;" yields two
				// points, with latitude taken from the second number of each pair.
				String[] params = fence.shapeParam.split(";");
				for (int i = 0; i < params.length; i++) {
					String[] item = params[i].split(",");
					fenceLatLngs.add(new LatLng(Double.valueOf(item[1]),
							Double.valueOf(item[0])));
				}
				// The camera fits all corners before the saved polygon is drawn; zoomToPoints
				// needs at least one point.
				zoomToPoints(fenceLatLngs);
				fencePolygon = map.addPolygon(new PolygonOptions().addAll(fenceLatLngs)
						.fillColor(0x665670BB).strokeColor(0xFF5670BB)
						.strokeWidth(3));
			}
		} else {
			// draw fence radius info
			rangeLayout.setVisibility(View.VISIBLE);
			centerPin.setVisibility(View.VISIBLE);
			centerAnchor.setVisibility(View.VISIBLE);
			rangeImage.setVisibility(View.VISIBLE);
			rangeText.setVisibility(View.VISIBLE);
			circleLayout.setVisibility(View.VISIBLE);
			polygonLayout.setVisibility(View.GONE);

			tipText.setText(getResources().getString(R.string.set_fence_mess));
			circleTab.setTextColor(getResources().getColor(R.color.fence_white));
			polygonTab.setTextColor(getResources().getColor(R.color.fence_black));

			// With no saved fence, the circle starts at the device's last position with the
			// default radius. The radius fit runs 400 ms later on the handler, after the immediate
			// move to zoom 15.
			location = new LatLng(device.state.lat, device.state.lng);
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 15f));
			handler.postDelayed(new Runnable() {
				public void run() {
					zoomToRadius(location, fenceRadius);
				}
			}, 400);
			// The text shows the default 200 m, matching fenceRadius until the bar is touched.
			rangeText.setText(getString(R.string.fence_range, 200));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Views, map and listeners are set up only when isRestarted() is false. The order matters:
		// setupViews gets the map, which setListeners and showTabDialog then use.
		if (!isRestarted()) {
			setContentView(R.layout.activity_gfence);
			fence = (Fence) getIntent().getSerializableExtra("FENCE");
			// The device comes under the "IMEI" key; its state position is needed by setupViews
			// and by most recentring actions.
			device = (Device) getIntent().getSerializableExtra("IMEI");
			bindViews();
			setupViews();
			setListeners();
			requestService = ActivityService.getInstance(GFenceActivity.this);
			// Registered here and removed in onDestroy, so replies reach callback for the whole
			// life of the screen.
			requestService.addCallback(this);

			showTabDialog();
		}
	}

	/**
	 * initMap does nothing once map is set, so resuming only retries when the earlier attempt in
	 * setupViews found no map.
	 */
	@Override
	protected void onResume() {
		// Obtains the map from the fragment if not yet done
		initMap();
		super.onResume();
	}

	/**
	 * Looks up each view once by id; the shape tab row is made visible here for both modes.
	 */
	private void bindViews() {
		titleText = (TextView) findViewById(R.id.title_text);
		leftButton = (ImageButton) findViewById(R.id.left_button);
		rangeImage = (ImageView) findViewById(R.id.img_range);
		rangeSeekBar = (SeekBar) findViewById(R.id.sbar_range);
		rangeText = (TextView) findViewById(R.id.tv_range);
		switchButton = (ImageButton) findViewById(R.id.ibtn_switch);
		myLocationButton = (ImageButton) findViewById(R.id.ibtn_mylocation);
		zoomInButton = (ImageButton) findViewById(R.id.ibtn_zoom_in);
		zoomOutButton = (ImageButton) findViewById(R.id.ibtn_zoom_out);
		setFenceButton = (Button) findViewById(R.id.btn_set_fence);
		increaseButton = (ImageButton) findViewById(R.id.increaseBtn);
		reduceButton = (ImageButton) findViewById(R.id.reduceBtn);
		rangeLayout = (RelativeLayout) findViewById(R.id.seekbar_rl);
		centerPin = (ImageView) findViewById(R.id.pin);
		centerAnchor = findViewById(R.id.center_anchor);

		shapeLayout = (LinearLayout) findViewById(R.id.fence_shape);
		circleTab = (TextView) findViewById(R.id.fence_circle);
		polygonTab = (TextView) findViewById(R.id.fence_polygon);
		shapeLayout.setVisibility(View.VISIBLE);
		circleLayout = (RelativeLayout) findViewById(R.id.choose_circle_fence);
		polygonLayout = (LinearLayout) findViewById(R.id.choose_polygon_fence);
		resetPolygonButton = (Button) findViewById(R.id.reset_polygon_fence);
		setPolygonButton = (Button) findViewById(R.id.set_polygon_fence);
		tipText = (TextView) findViewById(R.id.fence_tip);
	}

	private void setupViews() {
		titleText.setText(R.string.fence);
		leftButton.setVisibility(View.VISIBLE);
		leftButton.setBackgroundResource(R.drawable.icon_back);

		// Paints must exist before any overlay redraw, and one can come with the first camera
		// change.
		initPaints();
		handler = new ActivityHandler(this);
		// map must be ready here, because the device marker is added right away and setListeners
		// uses the map next.
		initMap();

		// draw current device marker
		LatLng curLatLng = new LatLng(device.state.lat, device.state.lng);
		// This marker is not draggable, so the drag handlers only ever see polygon corners.
		map.addMarker(new MarkerOptions()
				.position(curLatLng)
				.icon(BitmapDescriptorFactory.fromBitmap(
						BitmapFactory.decodeResource(getResources(),
								R.drawable.fence_location_marker)))
				.draggable(false));
	}

	private void setListeners() {
		leftButton.setOnClickListener(this);
		switchButton.setOnClickListener(this);
		myLocationButton.setOnClickListener(this);
		zoomInButton.setOnClickListener(this);
		zoomOutButton.setOnClickListener(this);
		setFenceButton.setOnClickListener(this);
		map.setOnCameraChangeListener(this);
		map.setOnMarkerDragListener(this);
		map.setOnMarkerClickListener(this);
		map.setOnMapClickListener(this);

		rangeSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Progress p maps to (p + 2) * 100 m, so 0 gives 200 m and 8 gives 1000 m.
						// The camera then refits around the current target and the overlay is
						// redrawn for the new radius.
						fenceRadius = (rangeSeekBar.getProgress() + 2) * 100;
						zoomToRadius(map.getCameraPosition().target, fenceRadius);
						updateRangeOverlay();
					}
				});
		increaseButton.setOnClickListener(this);
		reduceButton.setOnClickListener(this);

		circleTab.setOnClickListener(this);
		polygonTab.setOnClickListener(this);
		resetPolygonButton.setOnClickListener(this);
		setPolygonButton.setOnClickListener(this);
	}

	/**
	 * Flag 1 enables the set button in blue; any other value disables it in gray.
	 */
	private void setSetFenceEnabled(int status) {
		if (status == 1) {
			setFenceButton.setEnabled(true);
			setFenceButton.setBackgroundResource(R.drawable.button_blue);
		} else {
			setFenceButton.setEnabled(false);
			setFenceButton.setBackgroundResource(R.drawable.button_gray);
		}
	}

	/**
	 * Loads the map from the fragment if it has not been loaded yet.
	 */
	private void initMap() {
		// Runs once per map; later calls return at once. If getMap yields null, map stays null and
		// the next call tries again.
		if (map == null) {
			mapFragment = (SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map_view);
			// check if map is created successfully or not
			map = mapFragment.getMap();
			if (map == null) {
				Toast.makeText(getApplicationContext(),
						"Sorry! unable to create maps", Toast.LENGTH_SHORT)
						.show();
			} else {
				uiSettings = map.getUiSettings();
				// The built-in zoom controls are hidden because zoomInButton and zoomOutButton
				// take their place.
				uiSettings.setZoomControlsEnabled(false);
			}
		}
	}

	/**
	 * Fits the camera to two points on the center's latitude, east and west of it by the longitude
	 * offset that CircleOverlay.longitudeOffset gives for the radius, with 50 px padding. The
	 * whole diameter then fits across the view and the center stays in the middle.
	 */
	private void zoomToRadius(LatLng center, int radius) {
		double radiusAngle = CircleOverlay.longitudeOffset(center, radius);
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		builder.include(new LatLng(
				center.latitude, center.longitude + radiusAngle));
		builder.include(new LatLng(center.latitude,
				center.longitude - radiusAngle));
		CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(
				builder.build(), 50);
		moveCameraWhenLaidOut(cu);
	}

	/**
	 * Fill and stroke use the same base colour, the fill with partial alpha, matching the polygon
	 * colours used on the map.
	 */
	private void initPaints() {
		fillPaint = new Paint();
		fillPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		fillPaint.setColor(0x665670BB);

		strokePaint = new Paint();
		strokePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setColor(0xFF5670BB);
		strokePaint.setStrokeWidth(3.0f);
	}

	/**
	 * Measures the radius on screen by projecting the center and a point radius metres east of it,
	 * then taking the pixel distance between them.
	 */
	private int radiusInPixels(LatLng center, double radius) {
		return pixelDistance(map.getProjection().toScreenLocation(center),
				map.getProjection().toScreenLocation(offsetLatLng(center, radius)));
	}

	/**
	 * Redraws the radius circle as a bitmap the size of the map view, centred on the view, which
	 * lines up with the camera target under the center pin. The previous bitmap is recycled first,
	 * so only one is held at a time. Before the map view is laid out there is nothing to draw on;
	 * the first camera change draws it then.
	 */
	private void updateRangeOverlay() {
		if (mapFragment.getView().getMeasuredWidth() <= 0) {
			return;
		}
		Bitmap.Config conf = Bitmap.Config.ARGB_8888;
		if (overlayBitmap != null) {
			overlayBitmap.recycle();
			overlayBitmap = null;
		}
		LatLng center = map.getCameraPosition().target;
		overlayBitmap = Bitmap.createBitmap(mapFragment.getView()
				.getMeasuredWidth(), mapFragment.getView().getMeasuredHeight(),
				conf);
		overlayCanvas = new Canvas(overlayBitmap);
		// Reads the radius from the bar again. It equals fenceRadius after each bar change, since
		// the listener sets both from the same progress.
		int radiusSurface = (rangeSeekBar.getProgress() + 2) * 100;
		// 更新上方半径文字显示
		rangeText.setText(getString(R.string.fence_range, fenceRadius));
		// Example: if the center and the point 200 m east land 30 and 40 px apart on the two axes,
		// the circle is drawn with a 50 px radius.
		float radiusInPixels = radiusInPixels(center, radiusSurface);
		// Drawn at the bitmap center, which is the view center where the pin sits; the fill goes
		// first, then the outline over it.
		overlayCanvas.drawCircle(overlayBitmap.getWidth() / 2,
				overlayBitmap.getHeight() / 2, radiusInPixels, fillPaint);
		overlayCanvas.drawCircle(overlayBitmap.getWidth() / 2,
				overlayBitmap.getHeight() / 2, radiusInPixels, strokePaint);
		rangeImage.setBackgroundDrawable(new BitmapDrawable(overlayBitmap));
	}

	private CircleOverlay circleOverlay = null;

	/**
	 * Draws the same circle as updateRangeOverlay for a given radius in metres, without the layout
	 * check or the radius text. It must only run once the map view is measured, since createBitmap
	 * rejects a zero width or height.
	 */
	private void drawCircleOverlay(int radiusSurface) {
		Bitmap.Config conf = Bitmap.Config.ARGB_8888;
		if (overlayBitmap != null) {
			overlayBitmap.recycle();
			overlayBitmap = null;
		}
		LatLng center = map.getCameraPosition().target;
		overlayBitmap = Bitmap.createBitmap(mapFragment.getView()
				.getMeasuredWidth(), mapFragment.getView().getMeasuredHeight(),
				conf);
		overlayCanvas = new Canvas(overlayBitmap);
		float radiusInPixels = radiusInPixels(center, radiusSurface);
		overlayCanvas.drawCircle(overlayBitmap.getWidth() / 2,
				overlayBitmap.getHeight() / 2, radiusInPixels, fillPaint);
		overlayCanvas.drawCircle(overlayBitmap.getWidth() / 2,
				overlayBitmap.getHeight() / 2, radiusInPixels, strokePaint);
		rangeImage.setBackgroundDrawable(new BitmapDrawable(overlayBitmap));
	}

	/**
	 * Straight-line distance between two screen points, truncated to whole pixels; (0,0) and (3,4)
	 * give 5.
	 */
	private int pixelDistance(Point p1, Point p2) {
		int dx = p1.x - p2.x;
		int dy = p1.y - p2.y;
		return (int) Math.sqrt((dx * dx) + (dy * dy));
	}

	/**
	 * Moves a point east by a ground distance along its own latitude. The distance over the earth
	 * radius is an angle in radians, turned into degrees of latitude. A degree of longitude
	 * shrinks by cos(latitude), so dividing by it widens the offset. Example: 200 m is about
	 * 0.0018 degrees, which at latitude 60 becomes about 0.0036 degrees of longitude.
	 */
	private static LatLng offsetLatLng(LatLng latLng, double radiusOnGround) {
		double latOffset = Math.toDegrees(radiusOnGround / earthRadius);
		double lngOffset = latOffset
				/ Math.cos(Math.toRadians(latLng.latitude));
		return new LatLng(latLng.latitude, latLng.longitude + lngOffset);
	}

	/**
	 * Sends the current shape as the device's fence and records it in pendingFence for callback.
	 * The loading dialog gives up after 30 s; cancel or timeout clears addFenceRequestId so a late
	 * reply is not taken for this submit.
	 */
	private void submitFence() {
		loadingDialog = LoadingDialog.show(GFenceActivity.this, "",
				getString(R.string.loading_set_fence), true, 30 * 1000,
				new LoadingDialog.LoadingDialogListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						addFenceRequestId = -1;
					}

					@Override
					public void onTimeout(DialogInterface dialog) {
						addFenceRequestId = -1;
						Toast.makeText(GFenceActivity.this,
								R.string.request_fail, Toast.LENGTH_SHORT)
								.show();
					}
				});
		pendingFence = new Fence();
		if (circleMode) {
			// The circle center is the camera target, which is the point under the fixed center
			// pin.
			LatLng center = map.getCameraPosition().target;
			// Circle parameters are "lat,lng,radius", for example "22.5,114.1,300" for a 300 m
			// circle. This is latitude first, unlike the polygon's lng-first pairs.
			String shapeParam = center.latitude + "," + center.longitude + ","
					+ fenceRadius;
			addFenceRequestId = requestService.updateFence(hashCode(),
					AllOnlineApp.sToken.access_token, 1, shapeParam, 1,
					AllOnlineApp.sAccount, AppSettings.mapType, device.imei);
			pendingFence.shapeType = 1;
			pendingFence.shapeParam = shapeParam;
			pendingFence.lat = center.latitude;
			pendingFence.lng = center.longitude;
			pendingFence.radius = fenceRadius;
		} else {
			// A polygon needs at least three corners. With fewer, the dialog just opened is
			// closed, a hint is shown, and nothing is sent.
			if (markers.size() >= 3) {
				String paramItem, shapeParam = "";
				for (Marker marker : markers) {
					// Each corner adds "lng,lat;" in tap order, so three corners give three pairs
					// with a trailing ";", which refreshViews parses back.
					paramItem = marker.getPosition().longitude + ","
							+ marker.getPosition().latitude + ";";
					shapeParam += paramItem;
				}
				addFenceRequestId = requestService.updateFence(hashCode(),
						AllOnlineApp.sToken.access_token, 2, shapeParam, 1,
						AllOnlineApp.sAccount, AppSettings.mapType, device.imei);
				pendingFence.shapeType = 2;
				pendingFence.shapeParam = shapeParam;
			} else {
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
				Toast.makeText(GFenceActivity.this, R.string.set_fence_tip,
						Toast.LENGTH_SHORT).show();
				return;
			}
		}
	}

	/**
	 * Asks the server to set the fence's on/off flag to value, which onClick passes as 0 or 1.
	 * fence must not be null, and onClick checks this. The local flag changes only when the reply
	 * with apiCode 1015 arrives.
	 */
	private void switchFence(int value) {
		loadingDialog = LoadingDialog.show(GFenceActivity.this, "",
				getString(R.string.loading_set_fence), true, 30 * 1000,
				new LoadingDialog.LoadingDialogListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						switchFenceRequestId = -1;
					}

					@Override
					public void onTimeout(DialogInterface dialog) {
						switchFenceRequestId = -1;
						Toast.makeText(GFenceActivity.this,
								R.string.request_fail, Toast.LENGTH_SHORT)
								.show();
					}
				});
		switchFenceRequestId = requestService.switchFence(hashCode(),
				AllOnlineApp.sToken.access_token, fence.id, value,
				AllOnlineApp.sAccount, AppSettings.mapType, device.imei);
	}

	@Override
	public void onClick(View v) {
		if (v == leftButton) {
			finish();
		} else if (v == switchButton && fence != null) {
			switchButton.setEnabled(false);
			// Sends the opposite of the current flag: 1 turns the fence off, anything else turns
			// it on.
			if (fence.validateFlag == 1) {
				switchFence(0);
			} else {
				switchFence(1);
			}
		} else if (v == myLocationButton) {
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(
					new LatLng(device.state.lat, device.state.lng), 15f));
		} else if (v == zoomInButton) {
			float oldZoom = map.getCameraPosition().zoom;
			// Zoom steps by one level; onCameraChange disables the buttons at the ends of the
			// allowed range.
			map.animateCamera(CameraUpdateFactory.zoomTo(oldZoom + 1));
		} else if (v == zoomOutButton) {
			float oldZoom = map.getCameraPosition().zoom;
			map.animateCamera(CameraUpdateFactory.zoomTo(oldZoom - 1));
		} else if (v == setFenceButton) {
			// For one fixed account name the change is refused with a warning and nothing is sent.
			if (AllOnlineApp.sAccount != null
					&& AllOnlineApp.sAccount.equals("体验用户")) {
				Toast.makeText(this, getString(R.string.modify_warm),
						Toast.LENGTH_SHORT).show();
			} else {
				submitFence();
			}
		} else if (v == increaseButton) {
			int progress = rangeSeekBar.getProgress();
			// Steps stay between 0 and the bar's max. setProgress fires the bar listener, which
			// updates the radius, camera and overlay.
			if (progress < (rangeSeekBar.getMax())) {
				rangeSeekBar.setProgress(progress + 1);
			}
		} else if (v == reduceButton) {
			int progress = rangeSeekBar.getProgress();
			if (progress > 0) {
				rangeSeekBar.setProgress(progress - 1);
			}
		} else if (v == circleTab) {
			// Switching to circle mode discards the corners drawn so far and their polygon, hides
			// the saved polygon, and shows the saved circle if any. Each marker is removed from
			// the map before the list is cleared, since clearing first would leave them drawn.
			if (markers != null && markers.size() > 0) {
				for (Marker marker : markers) {
					marker.remove();
				}
			}
			if (markerPolygon != null) {
				markerPolygon.remove();
			}
			if (fencePolygon != null) {
				fencePolygon.setVisible(false);
			}
			if (circleOverlay != null) {
				circleOverlay.show();
			}
			markers.clear();
			removeDrawingLine();
			rangeLayout.setVisibility(View.VISIBLE);
			centerPin.setVisibility(View.VISIBLE);
			centerAnchor.setVisibility(View.VISIBLE);
			rangeImage.setVisibility(View.VISIBLE);
			rangeText.setVisibility(View.VISIBLE);
			circleLayout.setVisibility(View.VISIBLE);
			polygonLayout.setVisibility(View.GONE);

			tipText.setText(getResources().getString(R.string.set_fence_mess));
			circleTab.setTextColor(getResources().getColor(R.color.fence_white));
			polygonTab.setTextColor(getResources().getColor(R.color.fence_black));

			location = new LatLng(device.state.lat, device.state.lng);
			// The camera recentres on the device at zoom 15. The radius is not refitted here, so
			// the overlay is redrawn only if the zoom changed.
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 15f));
			circleMode = true;
		} else if (v == polygonTab) {
			// Switching to polygon mode also drops unsaved corners, then shows the saved polygon
			// and hides the saved circle.
			if (markers != null && markers.size() > 0) {
				for (Marker marker : markers) {
					marker.remove();
				}
			}
			if (markerPolygon != null) {
				markerPolygon.remove();
			}
			if (fencePolygon != null) {
				fencePolygon.setVisible(true);
			}
			if (circleOverlay != null) {
				circleOverlay.hide();
			}
			markers.clear();
			removeDrawingLine();
			rangeLayout.setVisibility(View.GONE);
			centerPin.setVisibility(View.GONE);
			centerAnchor.setVisibility(View.GONE);
			rangeImage.setVisibility(View.GONE);
			rangeText.setVisibility(View.GONE);
			circleLayout.setVisibility(View.GONE);
			polygonLayout.setVisibility(View.VISIBLE);
			tipText.setText(getResources().getString(
					R.string.set_polygon_fence_tip));
			circleTab.setTextColor(getResources().getColor(R.color.fence_black));
			polygonTab.setTextColor(getResources().getColor(R.color.fence_white));

			map.animateCamera(CameraUpdateFactory.newLatLngZoom(
							new LatLng(device.state.lat, device.state.lng), 15f));
			// From here on, map taps add corners.
			circleMode = false;
		} else if (v == resetPolygonButton) {
			// Reset clears only the corners being drawn; the saved polygon and the current mode
			// stay.
			if (markers != null && markers.size() > 0) {
				for (Marker marker : markers) {
					marker.remove();
				}
			}
			if (markerPolygon != null) {
				markerPolygon.remove();
			}
			markers.clear();
			removeDrawingLine();

			location = new LatLng(device.state.lat, device.state.lng);
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 15f));
		} else if (v == setPolygonButton) {
			if (AllOnlineApp.sAccount != null
					&& AllOnlineApp.sAccount.equals("体验用户")) {
				Toast.makeText(this, getString(R.string.modify_warm),
						Toast.LENGTH_SHORT).show();
			} else {
				submitFence();
			}
		}
	}

	@Override
	public void onCameraChange(CameraPosition position) {
		// only redraw when the zoom level has changed
		if (lastZoom == -1 || lastZoom != position.zoom) {
			// The redraw sizes the circle for the new zoom. The zoom-in button is disabled at zoom
			// 21 and above, and the zoom-out button at zoom 2 and below.
			updateRangeOverlay();
			float zoom = position.zoom;
			if (zoom > 2) {
				zoomOutButton.setEnabled(true);
			} else {
				zoomOutButton.setEnabled(false);
			}
			if (zoom < 21) {
				zoomInButton.setEnabled(true);
			} else {
				zoomInButton.setEnabled(false);
			}
			lastZoom = position.zoom;
		}
	}

	@Override
	protected void onDestroy() {
		// The overlay bitmap is recycled so its pixels are freed.
		if (overlayBitmap != null) {
			overlayBitmap.recycle();
			overlayBitmap = null;
		}
		if (map != null) {
			// map.clear removes every marker, polygon, line and overlay, and markers is then
			// emptied to match.
			map.clear();
		}
		if (markers != null) {
			markers.clear();
		}
		if (requestService != null) {
			// Unregistered so the service no longer calls back into this activity.
			requestService.removeCallback(this);
		}
		super.onDestroy();
	}

	/**
	 * While a corner moves, the two temporary edges are reset to run from its current position to
	 * the neighbours found in onMarkerDragStart. With fewer than three corners no edges exist and
	 * nothing is drawn.
	 */
	@Override
	public void onMarkerDrag(Marker marker) {
		if (markers.size() >= 3) {
			ArrayList<LatLng> leftLatLngs = new ArrayList<LatLng>();
			leftLatLngs.add(marker.getPosition());
			leftLatLngs.add(markers.get(prevIndex).getPosition());
			ArrayList<LatLng> rightLatLngs = new ArrayList<LatLng>();
			rightLatLngs.add(marker.getPosition());
			rightLatLngs.add(markers.get(nextIndex).getPosition());
			leftEdge.setPoints(leftLatLngs);
			rightEdge.setPoints(rightLatLngs);
		}
	}

	/**
	 * Removes the temporary edges and gives the polygon the corners' new positions.
	 */
	@Override
	public void onMarkerDragEnd(Marker marker) {
		if (markers.size() >= 3) {
			leftEdge.remove();
			rightEdge.remove();
			if (markers.size() >= 3) {
				markerPolygon.setPoints(markerPositions(markers));
			}
		}
	}

	/**
	 * Finds the dragged corner's neighbours from its title, wrapping around the ring. With five
	 * corners, "0" gives 4 and 1, "4" gives 3 and 0, and "2" gives 1 and 3. Geodesic lines are
	 * then drawn to both as temporary edges.
	 */
	@Override
	public void onMarkerDragStart(Marker marker) {
		if (markers.size() >= 3) {
			markerTitle = marker.getTitle();
			if (markerTitle.equals("0")) {
				prevIndex = markers.size() - 1;
				nextIndex = 1;
			} else if (markerTitle.equals(String.valueOf(markers.size() - 1))) {
				prevIndex = markers.size() - 2;
				nextIndex = 0;
			} else {
				prevIndex = Integer.valueOf(markerTitle) - 1;
				nextIndex = Integer.valueOf(markerTitle) + 1;
			}
			leftEdge = map.addPolyline(new PolylineOptions()
					.add(marker.getPosition(), markers.get(prevIndex).getPosition()).width(3)
					.geodesic(true).color(0xFF5670BB));
			rightEdge = map.addPolyline(new PolylineOptions()
					.add(marker.getPosition(), markers.get(nextIndex).getPosition()).width(3)
					.geodesic(true).color(0xFF5670BB));
		}
	}

	/**
	 * Returning false keeps the map's default marker click handling.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		return false;
	}

	/**
	 * In polygon mode, each tap adds a draggable corner titled with its index. Two corners get a
	 * straight line; the third replaces it with a filled polygon; later taps reset the polygon's
	 * points to all corners in tap order. In circle mode taps do nothing.
	 */
	@Override
	public void onMapClick(LatLng center) {
		if (!circleMode) {
			BitmapDescriptor icon = BitmapDescriptorFactory
					.fromResource(R.drawable.icon_marka);
			Marker marker = map
					.addMarker(new MarkerOptions().position(center).icon(icon)
							.draggable(true));
			marker.setTitle(String.valueOf(markers.size()));
			markers.add(marker);
			if (markers.size() == 2) {
				drawingLine = map.addPolyline(new PolylineOptions()
						.add(markers.get(0).getPosition(), markers.get(1).getPosition()).width(3)
						.color(0xFF5670BB));
			} else if (markers.size() == 3) {
				if (drawingLine != null) {
					drawingLine.remove();
				}
				markerPolygon = map.addPolygon(new PolygonOptions()
						.addAll(markerPositions(markers)).fillColor(0x665670BB)
						.strokeColor(0xFF5670BB).strokeWidth(3));
			} else if (markers.size() > 3) {
				markerPolygon.setPoints(markerPositions(markers));
			}
		}
	}

	/** The line of the first two corners goes with the corners. */
	private void removeDrawingLine() {
		if (drawingLine != null) {
			drawingLine.remove();
			// Cleared so a second call does nothing.
			drawingLine = null;
		}
	}

	/**
	 * Copies each corner's current position in list order, which is the order used for polygon
	 * vertices and for the submitted string.
	 */
	private ArrayList<LatLng> markerPositions(
			ArrayList<Marker> markers) {
		ArrayList<LatLng> latlngs = new ArrayList<LatLng>();
		for (Marker marker : markers) {
			latlngs.add(marker.getPosition());
		}
		return latlngs;
	}

	/**
	 * Fits the camera to the box around all points with 130 px padding. The list must not be
	 * empty, since the bounds builder needs at least one point.
	 */
	private void zoomToPoints(ArrayList<LatLng> latLngs) {
		LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();
		for (LatLng latLng : latLngs) {
			boundsBuilder.include(latLng);
		}
		moveCameraWhenLaidOut(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 130));
	}

	/** Bounds updates need a measured map, so they wait for layout when it has not happened yet. */
	private void moveCameraWhenLaidOut(final CameraUpdate cu) {
		final View mapView = mapFragment.getView();
		// With a measured view the move happens at once; otherwise it waits for a layout pass.
		if (mapView.getWidth() > 0 && mapView.getHeight() > 0) {
			map.moveCamera(cu);
			return;
		}
		mapView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// A layout pass can still report zero size, so the listener stays until
						// both sides are positive, then removes itself so the camera moves only
						// once.
						if (mapView.getWidth() > 0 && mapView.getHeight() > 0) {
							mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
							map.moveCamera(cu);
						}
					}
				});
	}

	/**
	 * Holds the activity only through a WeakReference, and handleMessage checks it for null before
	 * use. refreshViews posts its delayed radius fit through this handler.
	 */
	private static class ActivityHandler extends Handler {

		WeakReference<GFenceActivity> activityRef;

		public ActivityHandler(GFenceActivity activity) {
			activityRef = new WeakReference<GFenceActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			GFenceActivity activity = activityRef.get();
			if (activity != null) {

			}
		}
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		try {
			super.startActivityForResult(intent, requestCode);
		} catch (Exception e) {
		}
	}
}
