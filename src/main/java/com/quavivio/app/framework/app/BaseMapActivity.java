/*
 * Base for screens that show a Baidu map. setContentView finds the MapView with id map_view, and
 * pause, resume and destroy are forwarded to it. Subclasses must call setContentView with a layout
 * containing that view, or no forwarding happens.
 */
package com.quavivio.app.framework.app;

import android.os.Bundle;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.R;
import com.quavivio.app.framework.util.PrefsUtil;
import com.quavivio.app.newbusiness.ui.base.BaseActivityY;

public class BaseMapActivity extends BaseActivityY {
	protected MapView mapView = null;
	protected BaiduMap baiduMap = null;

	@Override
	protected void onDestroy() {
		// baiduMap is assigned together with mapView in setContentView, so it is set whenever
		// mapView is.
		if (mapView != null) {
			baiduMap.clear();
			mapView.onDestroy();
		}
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PrefsUtil.init(this);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		mapView = (MapView) this.findViewById(R.id.map_view);
		if (mapView == null) {
			throw new RuntimeException("Your content must have a MapView whose id attribute is 'R.id.map_view'");
		}
		baiduMap = mapView.getMap();
		// For the account equal to this literal, zoom is limited to levels 3 through 13.
		if (AllOnlineApp.sAccount.equals("体验用户")) {
			baiduMap.setMaxAndMinZoomLevel(13.0f, 3.0f);
		}
	}

	@Override
	protected void onPause() {
		if (mapView != null) {
			mapView.onPause();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		if (mapView != null) {
			mapView.onResume();
		}
		super.onResume();
	}
}
