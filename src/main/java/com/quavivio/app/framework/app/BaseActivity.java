/*
 * Base for the app's activities, linking each lifecycle callback to ActivityStateManager,
 * analytics session tracking and AppLifecycleHelper. The static pause fields are shared by all
 * instances. They let onResume detect that the same activity is returning after more than two
 * seconds away and, when the pattern lock preference is on, open ShowPatternPswdActivity. An
 * activity recreated from saved state sends the user to BootActivity and finishes every tracked
 * activity.
 */
package com.quavivio.app.framework.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.activity.BootActivity;
import com.quavivio.app.all.activity.ShowPatternPswdActivity;
import com.quavivio.app.all.activity.TabActionActivity;
import com.quavivio.app.framework.util.PrefsUtil;
import com.quavivio.app.util.AppLifecycleHelper;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UpdateConfig;

public class BaseActivity extends FragmentActivity {

	private static final String TAG = "BaseActivity";

	public static final AllOnlineApp app = AllOnlineApp.getInstantce();

	/**
	 * Written in onPause and read in onResume. Comparing it with this separates a return from the
	 * background from a switch between activities.
	 */
	private static Activity lastPausedActivity = null;
	private static long lastPauseTime = 0;

	private boolean restarted;
	private final int retryLimit = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		UpdateConfig.setDebug(true);

		// Registered first, so the finishAll call below also covers this instance.
		ActivityStateManager.register(this);
		
		restarted = false;
		if (null != savedInstanceState) {
			restarted = true;
			
			// restored after the process was killed: restart the app from the boot screen
			Intent intent = new Intent(BaseActivity.this, BootActivity.class);
			intent.putExtra("start_program", true);
			startActivity(intent);
			finish();
			ActivityStateManager.finishAll();
		}
	}

	protected boolean isRestarted() {
		return restarted;
	}

	@Override
	protected void onResume() {

		super.onResume();
		ActivityStateManager.markResumed(this);
		MobclickAgent.onResume(this);

			int sock = PrefsUtil.getInt("sock", 0);
			long time = System.currentTimeMillis();
			// Example: the same activity paused at 10000 ms and resumed at 12500 ms gives 2500 >
			// 2000, so the lock screen may show. Resuming right after another activity paused
			// never shows it.
			if (lastPausedActivity == this && time - lastPauseTime > 2000
					&& isPatternCheckable()
					&& PrefsUtil.getBoolean("pattern_lock_toggle", false)) {
				// A stored "sock" value of 11100 suppresses the lock screen for this one resume,
				// and the key is then cleared.
				if (sock == 11100) {
					PrefsUtil.putInt("sock", 0);
					PrefsUtil.remove("sock");
				} else {
					Intent intent = new Intent(BaseActivity.this,
							ShowPatternPswdActivity.class);
					// REORDER_TO_FRONT brings an existing lock screen forward instead of stacking
					// a second one.
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.putExtra("come_from", "base");
					startActivity(intent);
				}

			}

		if (!TabActionActivity.showAccountDialog()) {
			AppLifecycleHelper.onActivityResumed(this);
		}
	}

	/**
	 * Decides by substrings of toString(), which includes the class name. Any activity whose name
	 * contains one of these words never triggers the lock screen.
	 */
	public boolean isPatternCheckable() {
		String tmp = this.toString();
		if (tmp.contains("SplashActivity") || tmp.contains("MoreActivity")
				|| tmp.contains("TabInfoActivity")) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	protected void onPause() {

		super.onPause();
		MobclickAgent.onPause(this);

		lastPauseTime = System.currentTimeMillis();
		lastPausedActivity = this;
	}

	@Override
	protected void onDestroy() {
		ActivityStateManager.remove(this);
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		// TabActionActivity's shared account dialog is dismissed whenever any derived activity
		// stops.
		TabActionActivity.dismissAccountDialog();

		AppLifecycleHelper.onActivityStopped(this);
		ActivityStateManager.markStopped(this);
		super.onStop();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	private void showTabDialog() {
		if (TabActionActivity.accountDialog != null && !TabActionActivity.accountDialog.isShowing()) {
			TabActionActivity.accountDialog.show();
		}
	}

}
