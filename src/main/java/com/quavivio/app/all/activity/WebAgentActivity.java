/*
 * Receives a launch carrying a data URI and stores it in static dataUrl. It then opens
 * TabActionActivity if that screen is alive and the URI is non-empty, otherwise BootActivity, and
 * finishes itself either way.
 */
package com.quavivio.app.all.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

public class WebAgentActivity extends ExActivity {
	public static String dataUrl = null;
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(getIntent()!=null)
			dataUrl = getIntent().getDataString();
		if(TabActionActivity.alive&&!TextUtils.isEmpty(dataUrl)){
			startActivity(new Intent(this, TabActionActivity.class));
			finish();
		}else{
			startActivity(new Intent(this, BootActivity.class));
			finish();
		}
	}
}
