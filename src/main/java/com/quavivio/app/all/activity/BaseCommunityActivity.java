/*
 * Base screen for community pages that binds a shared header bar, registers with an activity state
 * tracker and a service callback list, and may send the user to a pattern-lock screen on return.
 * onCreate asks the subclass for a layout id through cancelToast, and the overridden
 * setContentView then binds the header views and calls onViewsBound. onPause records the time and
 * the static last-paused activity, which onResume compares against. onStop and onDestroy undo the
 * registrations made in onCreate and onResume.
 */
package com.quavivio.app.all.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavivio.app.all.R;
import com.quavivio.app.all.service.ActivityService;
import com.quavivio.app.framework.app.ActivityStateManager;
import com.quavivio.app.framework.app.Result;
import com.quavivio.app.framework.util.PrefsUtil;
import com.quavivio.app.newbusiness.ui.base.BaseActivityY;
import com.quavivio.app.util.AppLifecycleHelper;
import com.umeng.analytics.MobclickAgent;

public abstract class BaseCommunityActivity extends BaseActivityY implements android.view.View.OnClickListener,
		ActivityService.RequestCallback {
	protected Context appContext;
	protected Activity currentActivity;

	protected TextView titleView;
	protected ImageView backButton;
	protected TextView optionView;
	protected ImageView optionIconView;

	protected ActivityService serviceHelper;
	private long lastPauseTime;
	/**
	 * Static, so it is shared by every subclass instance; onResume uses it to tell a return to the
	 * same instance from the arrival of a new screen.
	 */
	private static Activity lastPausedActivity;
	private final int mode = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = getApplicationContext();
		currentActivity = this;
		ActivityStateManager.register(this);
		serviceHelper = ActivityService.getInstance(this);
		serviceHelper.addCallback(this);
		// Goes through the overridden setContentView, so the header views are bound and
		// onViewsBound runs before onCreate returns.
		setContentView(cancelToast());
	}

	@Override
	protected void onResume() {
		super.onResume();
		ActivityStateManager.markResumed(this);
		MobclickAgent.onResume(this);
		int sock = PrefsUtil.getInt("sock", 0);
		// For example, a pause at 10000 ms and a resume at 12500 ms gives 2500 > 2000, so the lock
		// check runs if this same instance was the last one paused.
		long pressTime = System.currentTimeMillis();
		// show the pattern lock when coming back to the same activity after more than 2 seconds
		if (lastPausedActivity == this && (pressTime - lastPauseTime) > 2000 && onListEmpty()) {
			if (PrefsUtil.getBoolean("pattern_lock_toggle", false)) {
				// A stored value of 11100 skips the lock screen once: the key is cleared, so the
				// next qualifying resume reads the default 0 and launches it.
				if (sock == 11100) {
					PrefsUtil.putInt("sock", 0);
					PrefsUtil.remove("sock");
				} else {
					Intent intent = new Intent(this, ShowPatternPswdActivity.class);
					// REORDER_TO_FRONT brings an existing lock screen instance forward instead of
					// stacking a new one.
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.putExtra("come_from", "base");
					startActivity(intent);
				}
			}
		}
		// The lifecycle helper is told about the resume only when showAccountDialog returns false.
		boolean resume = TabActionActivity.showAccountDialog();
		if (!resume) {
			AppLifecycleHelper.onActivityResumed(this);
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
	protected void onStop() {
		// The account dialog is dismissed, and the helper and state manager are told the activity
		// stopped, all before super.onStop.
		TabActionActivity.dismissAccountDialog();
		AppLifecycleHelper.onActivityStopped(this);
		ActivityStateManager.markStopped(this);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		ActivityStateManager.remove(this);
		super.onDestroy();
		// Removes the callback registered in onCreate, after super.onDestroy has run.
		serviceHelper.removeCallback(this);
	}

	/**
	 * Subclasses return the layout resource id that onCreate sets as the content view.
	 */
	protected abstract int cancelToast();

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// Every layout set here must contain header_back, header_option and header_option_icon,
		// since initViews casts them and sets listeners on them without null checks.
		initViews();
	}

	@Override
	public void onClick(View v) {
		// Back closes the activity by default, and both option views share one handler that
		// subclasses override.
		switch (v.getId()) {
			case R.id.header_back:
				onBackClick();
				break;
			case R.id.header_option:
			case R.id.header_option_icon:
				onHeaderOptionClick();
				break;
		}
	}

	@Override
	public void callback(int type, Result resp) {

	}

	/**
	 * Relies on toString containing the class name, so splash, more and tab-info screens are
	 * exempt from the lock and any other subclass returns true.
	 */
	private boolean onListEmpty() {
		String className = this.toString();
		if (className.contains("SplashActivity") || className.contains("MoreActivity")
				|| className.contains("TabInfoActivity")) {
			return false;
		}
		return true;
	}

	protected void initViews() {
		backButton = (ImageView) findViewById(R.id.header_back);
		titleView = (TextView) findViewById(R.id.header_title);
		optionView = (TextView) findViewById(R.id.header_option);
		optionIconView = (ImageView) findViewById(R.id.header_option_icon);
		backButton.setOnClickListener(this);
		optionView.setOnClickListener(this);
		optionIconView.setOnClickListener(this);
		onViewsBound();
	}

	protected void onAfterResume() {
	}

	protected void onAfterCreate() {
	}

	protected void onViewsBound() {

	}

	protected void onBackClick() {
		finish();
	}

	protected void onHeaderOptionClick() {

	}

	private void showTabAction() {
		if (TabActionActivity.accountDialog != null) {
			if (!TabActionActivity.accountDialog.isShowing()) {
				TabActionActivity.accountDialog.show();
			}
		}
	}
}
