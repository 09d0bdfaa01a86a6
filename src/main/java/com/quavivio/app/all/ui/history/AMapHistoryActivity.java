/*
 * Shows a recorded device track on an AMap map and replays it point by point. The parent activity
 * drives playback by calling updateView with a point index and sub-step, or seekToProgress when
 * the seek bar jumps; both run under the parent's shared lock and rebuild or extend the path
 * polyline, the car marker and the list of special trail points. The start, end and stay markers
 * and the car icon are added as map markers. Each frame, the map's custom renderer calls back to
 * draw the special points as OpenGL circles and to keep the popup view pinned above its selected
 * point.
 */
package com.quavivio.app.all.ui.history;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.location.Location;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.CustomRenderer;
import com.amap.api.maps.MapView;
import com.amap.api.maps.Projection;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.quavivio.app.all.R;
import com.quavivio.app.all.manager.CarIconManager;
import com.quavivio.app.all.model.bean.TrackPoint;
import com.quavivio.app.util.DensityUtil;
import com.quavivio.app.all.util.DirectionUtil;
import com.quavivio.app.framework.util.DistanceUtil;
import com.quavivio.app.framework.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class AMapHistoryActivity extends HistoryParentActivity
		implements AMap.OnMapLongClickListener, AMap.OnMarkerClickListener, AMap.OnMapClickListener, AMap.InfoWindowAdapter, CustomRenderer {

	/**
	 * Points of the drawn polyline. It holds only whole track points; interpolated sub-step points
	 * are added for one draw and then removed again.
	 */
	private ArrayList<LatLng> mPoints = new ArrayList<LatLng>();
	/**
	 * Read on the map's GL thread in drawTrail while the UI thread changes it, so a copy-on-write
	 * list lets the render loop iterate without a ConcurrentModificationException.
	 */
	private CopyOnWriteArrayList<LatLng> trailPoints = new CopyOnWriteArrayList<LatLng>();

	private MapView mapView = null;
	private AMap aMap = null;
	private Polyline mPolyline;
	private Marker infoMarker;

	private Marker carMarker;

	private BitmapDescriptor blankIcon;
	private BitmapDescriptor dotIcon;
	private BitmapDescriptor startIcon;
	private BitmapDescriptor endIcon;
	private BitmapDescriptor mPolylineTexture;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a container the map cannot be attached, so the activity closes before touching
		// the map.
		if (mapContainer == null) {
			finish();
			return;
		}

		// The MapView must get onCreate before getMap is used. Later lifecycle calls are forwarded
		// in onPause, onResume and onDestroy.
		mapView = new MapView(this);
		mapView.onCreate(savedInstanceState);
		mapContainer.addView(mapView);
		aMap = mapView.getMap();

		// Added after the map view, so the popup layer is drawn above the map and covers the whole
		// container.
		popupLayer = new FrameLayout(this);
		RelativeLayout.LayoutParams smallblockedLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		popupLayer.setLayoutParams(smallblockedLayoutParams);
		mapContainer.addView(popupLayer);

		initMap();
		blankIcon = BitmapDescriptorFactory.fromView(LayoutInflater.from(this).inflate(R.layout.nothing,null));
		dotIcon = BitmapDescriptorFactory.fromView(LayoutInflater.from(this).inflate(R.layout.dot_view,null));

		// The -1 direction makes updateCarMarker use the course of the current track point.
		// Nothing is drawn until trackPoints is non-empty and mCurrentIndex is above zero.
		updateCarMarker(new LatLng(device.getLat(),device.getLng()),-1);
	}

	private void addDotMarker(LatLng point){
		if (point == null) return;
		MarkerOptions overlay = new MarkerOptions().position(point).icon(dotIcon).draggable(false).anchor(0.5f, 0.5f);
		aMap.addMarker(overlay);
	}

	/**
	 * removeLongFlag is the sub-step: a value above zero marks an interpolated point, which is
	 * drawn once and then taken out of mPoints.
	 */
	private void appendPathPoint(LatLng newPoint,int newDirection,int removeLongFlag) {
		if (newPoint == null) return;
		if (mPoints==null) {
			mPoints = new ArrayList<LatLng>();
		}

		if (mPolylineTexture == null) {
			mPolylineTexture = BitmapDescriptorFactory.fromAsset("icon_road_green_arrow_amap.png");
		}
		mPoints.add(newPoint);
		// A line needs two points, so the first point only sits in the list. When the polyline is
		// missing or hidden, a new one is created. Otherwise the existing one gets the whole list
		// again.
		if (mPoints.size()>=2)
		{
			updateCarMarker(mPoints.get(mPoints.size()-1),newDirection);
			if (mPolyline==null || (mPolyline!=null && mPolyline.isVisible()==false)) {
				PolylineOptions mPolylineOptions = new PolylineOptions()
						.width(14f).setCustomTexture(mPolylineTexture).addAll(mPoints)
						.zIndex(9)
						.lineCapType(PolylineOptions.LineCapType.LineCapRound)
						.lineJoinType(PolylineOptions.LineJoinType.LineJoinRound)
						.color(Color.argb(255, 0x37, 0xc9, 0x83));
				mPolyline = aMap.addPolyline(mPolylineOptions);
			} else {
				mPolyline.setPoints(mPoints);
			}
		}

		if (removeLongFlag > 0) {
			mPoints.remove(newPoint);
		}
	}

	/**
	 * Used after a seek: it drops any old polyline and builds a new one from the full list. Lists
	 * with fewer than two points are ignored.
	 */
	private void redrawPolyline(List<LatLng> pathPoints) {
		if (pathPoints==null || pathPoints.size() < 2) {
			return;
		}

		updateCarMarker(pathPoints.get(pathPoints.size()-1),-1);

		if (mPolyline!=null) mPolyline.remove();
		if (mPolylineTexture ==null) mPolylineTexture = BitmapDescriptorFactory.fromAsset("icon_road_green_arrow_amap.png");
		PolylineOptions mPolylineOptions = new PolylineOptions()
				.width(14f).addAll(pathPoints).setCustomTexture(mPolylineTexture).zIndex(9)
				.lineCapType(PolylineOptions.LineCapType.LineCapRound)
				.lineJoinType(PolylineOptions.LineJoinType.LineJoinRound)
				.color(Color.argb(255, 0x37, 0xc9, 0x83));
		mPolyline = aMap.addPolyline(mPolylineOptions);
	}

	private void clearInfoMarker() {
		if (infoMarker != null) {
			if (infoMarker.isInfoWindowShown()) {
				infoMarker.hideInfoWindow();
			}
			infoMarker.remove(); // 移除以前的infoMarker,避免重复叠加
			infoMarker = null;
		}
	}

	/**
	 * Registers this activity for clicks, markers, info windows and GL frames. The camera
	 * animation is posted 300 ms later and moves to the device position at zoom 16.
	 */
	private void initMap() {
		aMap.setOnMapLongClickListener(this);
		aMap.setOnMapClickListener(this);
		aMap.setOnMarkerClickListener(this);
		aMap.setInfoWindowAdapter(this);
		aMap.setCustomRenderer(this);

		UiSettings uiSettings = aMap.getUiSettings();
		uiSettings.setZoomControlsEnabled(false);
		uiSettings.setScaleControlsEnabled(true);
		uiSettings.setCompassEnabled(false);// 右下角是否有指南针
		uiSettings.setScrollGesturesEnabled(true);// 设置地图是否可以手势滑动
		uiSettings.setZoomGesturesEnabled(true);// 设置地图是否可以手势缩放大小
		uiSettings.setTiltGesturesEnabled(true);// 设置地图是否可以手势倾斜
		uiSettings.setRotateGesturesEnabled(false);// 设置地图是否可以手势旋转
		final LatLng center = new LatLng(device.getLat(),device.getLng());
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(center, 16));
			}
		},300);
	}

	@Override
	public void onMapLongClick(LatLng arg0) {
	}

	/**
	 * A tap on empty map closes any popup and clears the selection.
	 */
	@Override
	public void onMapClick(LatLng arg0) {
		clearInfoMarker();
		if (popupLayer!=null) {
			popupLayer.removeAllViews();
		}
		selectedPoint = null;
	}

	/**
	 * Returns true when the point lies outside the current visible bounds. updateView uses this to
	 * re-centre the camera only when the car leaves the screen. A null point gives false.
	 */
	private boolean isInVisibleRegion(LatLng point) {
		if (point == null) {
			return false;
		}
		LatLngBounds curBounds = aMap.getProjection().getVisibleRegion().latLngBounds;
		if (point.longitude < curBounds.southwest.longitude || point.longitude > curBounds.northeast.longitude
				|| point.latitude > curBounds.northeast.latitude || point.latitude < curBounds.southwest.latitude) {
			return true;
		}
		return false;
	}

	@Override
	protected void clearTrack() {
		// aMap.clear removes every overlay, so the polyline and car marker references are dropped.
		// The draw code then creates new ones instead of working on removed objects.
		mPoints.clear();
		trailPoints.clear();
		if (aMap!=null) {
			aMap.clear();
			mPolyline = null;
			carMarker=null;
		}
		if (popupLayer!=null) {
			popupLayer.removeAllViews();
		}
		super.clearTrack();
	}

	@Override
	protected void addStartMarker(final TrackPoint point) {
		LatLng pos = new LatLng(point.lat, point.lng);
		// The z-index order is polyline 9, start 10, end 12 and car 13, which keeps the car on
		// top.
		MarkerOptions markerOptions = new MarkerOptions().position(pos).zIndex(10).icon(BitmapDescriptorFactory.fromView(getStartMarkerView()));
		aMap.addMarker(markerOptions);
	}

	@Override
	protected void addEndMarker(final TrackPoint point) {
		LatLng pos = new LatLng(point.lat, point.lng);
		MarkerOptions markerOptions = new MarkerOptions().position(pos).zIndex(12).icon(BitmapDescriptorFactory.fromView(getEndMarkerView()));
		aMap.addMarker(markerOptions);
	}

	@Override
	protected void addStayMarker(final TrackPoint point) {
		if (point == null)
			return;
		// The track point travels in the marker's object bundle, and onMarkerClick reads it back
		// under the same "TrackPoint" key.
		Bundle b = new Bundle();
		b.putSerializable("TrackPoint", point);
		LatLng pos = new LatLng(point.lat, point.lng);
		MarkerOptions markerOptions = new MarkerOptions().position(pos).icon(BitmapDescriptorFactory.fromView(getStayMarkerView())).draggable(false);
		Marker marker = (Marker) aMap.addMarker(markerOptions);
		marker.setObject(b);
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		Bundle b;
		b = (Bundle) marker.getObject();
		if (b != null) {
			TrackPoint tp = (TrackPoint) b.getSerializable("TrackPoint");
			if (tp != null) {
				selectedPoint = tp;
				showPointInfo(tp, true);
			}
		}
		// Returning true consumes every marker click, so the map does not apply its own click
		// handling.
		return true;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		View infoContent = null;
		Bundle bundle = (Bundle) marker.getObject();
		if (bundle != null) {
			String type = bundle.getString("type");
			if (type != null && type.equals("overlay_staypoint")) {
				infoContent = popView;
			}
		}
		return infoContent;
	}

	@Override
	public View getInfoContents(Marker arg0) {
		return null;
	}

	/**
	 * The position and rotation change at once. The icon arrives later through the callback, and
	 * if no live marker exists then, one is created at the given point with z-index 13. The angle
	 * is negated before it is set.
	 */
	private void moveCarMarker(final LatLng point,TrackPoint trackPoint,final int direction) {
		if (carMarker!=null && !carMarker.isRemoved()) {
			carMarker.setPosition(point);
		    if (DirectionUtil.isRotateEnabled(device)) {
                carMarker.setRotateAngle(-direction);
            }
		}
		CarIconManager.getInstance().loadCarIcon(device,trackPoint,new CarIconManager.IconCallback() {
			@Override
			public void onResult(Object result) {
				if (result instanceof BitmapDescriptor) {
					BitmapDescriptor icon = (BitmapDescriptor) result;
					if (carMarker!=null && !carMarker.isRemoved()) {
						carMarker.setIcon(icon);
					} else {
						MarkerOptions markerOptions = new MarkerOptions().position(point).icon(icon).draggable(false).zIndex(13).anchor(0.5f, 0.5f);
						carMarker = (Marker) aMap.addMarker(markerOptions);
					    if (DirectionUtil.isRotateEnabled(device)) {
                            carMarker.setRotateAngle(-direction);
                        }
					}
				}
			}
		});
	}

	private void updateCarMarker(final LatLng point,final int direction) {
		if (trackPoints.size()<=0) return;

		// Clamps the index so that mCurrentIndex - 1 is always a valid element.
		if (mCurrentIndex>trackPoints.size()){
			mCurrentIndex = trackPoints.size();
		}

		TrackPoint currentPoint = null;
		if (mCurrentIndex>0) {
			currentPoint = trackPoints.get(mCurrentIndex - 1);
		}
		if (currentPoint==null) return;

		// For example, a direction of -1 with a current point whose course is 90 rotates the car
		// to -90.
		moveCarMarker(point,currentPoint,(direction==-1?currentPoint.course:direction));
	}

	@Override
	protected void seekToProgress(int progress) {
		// Resets every playback accumulator and clears the map, then replays all points before the
		// new index without animation.
		synchronized (HistoryParentActivity.lock) {
			mileage = 0;
			lastTime = 0;
			runningTime = 0;
			cachedPoints.clear();
			mPoints.clear();
			trailPoints.clear();
			prevPoint = null;
			stepCounter = 0;
			pointCounter = 0;
			aMap.clear();
			mPolyline = null;
			carMarker=null;
			if (popupLayer!=null) {
				popupLayer.removeAllViews();
			}

			double tmpP = 0;
			// For example, progress 50 with 200 track points gives 0.5 × 200 = index 100. Progress
			// 0 gives 0, which is raised to 1 so the index always names a real point.
			tmpP = ((double) progress + tmpP) / 100.0;
			mCurrentIndex = (int) (tmpP * trackPoints.size());
			if (mCurrentIndex <= 0)
				mCurrentIndex = 1;
			if (trackPoints.size() > 0) {
				TrackPoint startPoint = trackPoints.get(0);
				addStartMarker(startPoint);
			}
			if (mCurrentIndex > 1) {
				TrackPoint tp = null;
				ArrayList<LatLng> trailPointArray = new ArrayList<>();
				// Covers the points before mCurrentIndex - 1. A point at the same position as the
				// last kept point is skipped, so it adds no mileage or time and no duplicate
				// vertex.
				for (int i = 0; i < mCurrentIndex - 1; i++) {
					tp = trackPoints.get(i);
					LatLng latLng = new LatLng(tp.lat, tp.lng);
					if (prevPoint == null || !isSamePosition(prevPoint, tp, 0)) {
						mPoints.add(latLng);
						updateMileage(prevPoint, tp);
						if (checkSpecialPoint(tp)) {
							trailPointArray.add(latLng);
						}
						updateTime(prevPoint, tp);
						prevPoint = tp;
					}
				}
				if (tp != null) {
					mileageText.setText(getString(R.string.label_mileage, DistanceUtil.formatMileage(this, mileage)));
					timeText.setText(getString(R.string.label_time_my, TimeUtil.formatDateTime(tp.gps_time * 1000L)));
					speedText.setText(formatSpeed(tp.speed));
				}
				trailPoints.addAll(trailPointArray);

				redrawPolyline(mPoints);
			}
			// The end marker appears only at exactly 100. The catch covers an empty trackPoints,
			// where index size - 1 is -1.
			if (progress == 100) {
				try {
					TrackPoint endPoint = trackPoints.get(trackPoints.size() - 1);
					addEndMarker(endPoint);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
	}

	@Override
	public void OnMapReferencechanged() {
	}

	@Override
	public void onDestroy() {
		if (aMap!=null) {
			aMap.clear();
			mPolyline = null;
			carMarker=null;
		}
		if (mapView!=null) {
			mapView.onDestroy();
		}
		super.onDestroy();
	}

	@Override
	protected void switchMapType(int type) {
		if (0 == type) {
			aMap.setMapType(AMap.MAP_TYPE_NORMAL);
		} else {
			aMap.setMapType(AMap.MAP_TYPE_SATELLITE);
		}
	}

	@Override
	public void onPause() {
		if (mapView!=null) {
			mapView.onPause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		if (mapView!=null) {
			mapView.onResume();
		}
		super.onResume();
	}

	@Override
	public void onStart() {

		super.onStart();
	}

	@Override
	protected void updateView(int currentIndex, int subStep) {
		synchronized (HistoryParentActivity.lock) {
			// Drops calls for an index that a seek has already moved past, so late updates cannot
			// draw over the rebuilt track.
			if (currentIndex != mCurrentIndex) {
				Log.w("wct", "updateView  index != mCurrentIndex   过滤掉！！！！");
				return;
			}
			if (mapView == null || trackPoints == null || trackPoints.size() <= 0 || currentIndex > trackPoints.size() || currentIndex <= 0) return;
			TrackPoint tp = trackPoints.get(currentIndex - 1);
			int progress = 0;
			// For example, index 100 of 200 points gives 100 / 200 × 100 = 50.
			progress = (int) (((double) currentIndex + progress) / (double) trackPoints.size() * 100);
			seekBar.setProgress(progress);
			// Sub-step 0 is the arrival at a real track point. Text, mileage, time and
			// special-point checks run only then. Higher sub-steps only move the car along the
			// segment.
			if (currentIndex == 1 && subStep == 0) {
				addStartMarker(tp);
			}
			prevPoint = null;
			if (currentIndex > 1) {
				prevPoint = trackPoints.get(currentIndex - 2);
			}
			//相同经纬度
			if (prevPoint == null || !isSamePosition(prevPoint, tp, subStep)) {
				if (subStep == 0) {
					mileageText.setText(getString(R.string.label_mileage, DistanceUtil.formatMileage(this, mileage)));
					timeText.setText(getString(R.string.label_time_my, TimeUtil.formatDateTime(tp.gps_time * 1000L)));
					speedText.setText(formatSpeed(tp.speed));
				}

				int pointsCount = getPointsCount(tp);
				int maxSubSteps = getSubStepCount(pointsCount);

				int newDirection = 0;
				LatLng latlng = null;
				// Between point tp and the next one, the position and course are interpolated
				// linearly. With subStep 2 of maxSubSteps 4, the fraction is 0.5, so the latitude
				// is tp.lat plus half the difference. The last point, or sub-step 0, uses tp
				// itself.
				if (currentIndex < trackPoints.size() && subStep > 0) {
					TrackPoint nextTp = trackPoints.get(currentIndex);
					double latPer = tp.lat + (nextTp.lat - tp.lat) * ((double)subStep / maxSubSteps);
					double lngPer = tp.lng + (nextTp.lng - tp.lng) * ((double)subStep / maxSubSteps);
					newDirection = DirectionUtil.interpolateCourse(tp.course,nextTp.course, (double)subStep / maxSubSteps);
					latlng = new LatLng(latPer,lngPer);
				} else {
					latlng = new LatLng(tp.lat,tp.lng);
					newDirection = tp.course;
				}
				// Makes stepCounter wrap, so it counts 0 to 14 and then starts again at 0.
				if (stepCounter >= 14) {
					stepCounter = 0;
				}

				appendPathPoint(latlng,newDirection,subStep);

				if (subStep==0){
					checkSpecialPoint(tp);
					stepCounter++;
					updateMileage(prevPoint, tp);

					// True means the point is off screen. The camera then pans to the real track
					// point, not the interpolated one.
					if (isInVisibleRegion(latlng)) {
						aMap.animateCamera(CameraUpdateFactory.changeLatLng(new LatLng(tp.lat, tp.lng)));
					}
				}
				if (subStep == 0) {
					updateTime(prevPoint, tp);
					String hynextstr = TimeUtil.formatDuration(runningTime);
					durationText.setText(hynextstr);
				}
			}
			if (trackPoints != null && currentIndex == trackPoints.size() && subStep == 0) {
				TrackPoint endPoint = trackPoints.get(trackPoints.size() - 1);
				addEndMarker(endPoint);
			}
		}
	}

	@Override
	protected double getDistance(TrackPoint p0, TrackPoint p) {
		float[] results = new float[1];
		Location.distanceBetween(p0.lat, p0.lng, p.lat, p.lng, results);
		float dis = results[0];
		return dis;
	}

	@Override
	protected void showPopView(TrackPoint tp, Bundle b, boolean move) {
		if (tp==null || b==null) return;

		LatLng point = new LatLng(tp.lat,tp.lng);

		if (popupLayer!=null) {
			popupLayer.removeAllViews();
		}
		if (aMap.getProjection() != null) {
			if (popupLayer != null) {
				Point pt = aMap.getProjection().toScreenLocation(point);
				FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				popView.setLayoutParams(lp2);
				popupLayer.addView(popView);

		        // Measuring with UNSPECIFIED gives the popup its natural size before layout, which
		        // the offsets below need.
		        int w = View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED);
		        int h = View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED);
		        popView.measure(w,h);
				int contentW = popView.getMeasuredWidth();
				int contentH = popView.getMeasuredHeight();

				// Centres the popup horizontally and places its bottom 12 dp above the point. For
				// example, a point at x 500 with a width of 200 gives x = 400.
				int offsetX = pt.x - contentW/2;
				int offsetY = pt.y - contentH - DensityUtil.dp2px(this,12.0f) ;

				popView.setX(offsetX);
				popView.setY(offsetY);
				// The tag holds the track point the popup belongs to, so onDrawFrame can re-anchor
				// it while the map moves.
				popView.setTag(tp);

				if (move) {
					Animation anim = AnimationUtils.loadAnimation(this, R.anim.pop_up);
					popView.startAnimation(anim);
				}
			}
		}
	}

	/**
	 * Runs on the map's GL thread for every frame. Besides drawing the trail, it re-projects the
	 * popup's tagged point, so the popup follows panning and zooming. The gap here is 15 dp.
	 */
	@Override
	public void onDrawFrame(GL10 gl) {
		// 绘图
		try {
			drawTrail(gl);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		if (popView!=null) {
			TrackPoint tp = (TrackPoint) popView.getTag();
			if (tp!=null) {
				LatLng point = new LatLng(tp.lat,tp.lng);
				if (aMap.getProjection() != null) {
					Point pt = aMap.getProjection().toScreenLocation(point);
					int contentW = popView.getMeasuredWidth();
					int contentH = popView.getMeasuredHeight();

					int offsetX = pt.x - contentW/2;
					int offsetY = pt.y - contentH - DensityUtil.dp2px(this,15.0f) ;
					popView.setX(offsetX);
					popView.setY(offsetY);
				}
			}
		}
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {

	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {

	}

	public void drawTrail(GL10 gl) throws RemoteException {
		if (trailPoints !=null && aMap!=null) {
			Projection amapProjection = aMap.getProjection();
			// A radius of 10 is converted to OpenGL units once per frame and then used for every
			// circle.
			float glRadius = amapProjection.toOpenGLWidth(10);
			for (LatLng point: trailPoints
					) {
				// Each special point is projected to GL coordinates and drawn as a purple circle.
				PointF pt = amapProjection.toOpenGLLocation(point);
				drawCircle(gl, Color.argb(255, 0x80, 0, 0x80), pt, glRadius);
			}
		}
	}
}
