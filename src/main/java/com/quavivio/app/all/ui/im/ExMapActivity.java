/*
 * Binds an AMap MapView to the activity and passes the activity's pause, resume and destroy events
 * on to it. Subclasses must call setContentView with a layout that contains R.id.bmapView, or that
 * call throws. aMap is only released here; any subclass that assigns it has it cleared on destroy.
 */
package com.quavivio.app.all.ui.im;

import android.os.Bundle;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.quavivio.app.all.R;
import com.quavivio.app.all.ui.base.BaseActivity;

public class ExMapActivity extends BaseActivity {

	protected MapView mapView = null;
	protected AMap aMap = null;

	@Override
	protected void onDestroy() {
		// The map is cleared before its view is destroyed, and both references are dropped before
		// the superclass teardown runs.
		if (aMap != null) {
			aMap.clear();
			aMap = null;
		}
		if (mapView != null) {
			mapView.onDestroy();
			mapView = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// The lookup happens on every setContentView, so mapView always points at the view from
		// the latest layout.
		mapView = (MapView) findViewById(R.id.bmapView);
		if (mapView == null) {
			throw new RuntimeException("Your content must have a MapView whose id attribute is 'R.id.bmapView'");
		}
	}

	@Override
	protected void onPause() {
		if(mapView != null){
			mapView.onPause();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		if(mapView != null){
			mapView.onResume();
		}
		super.onResume();
	}

}
