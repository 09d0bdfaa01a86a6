/*
 * Activity that either sets up a pattern lock or turns it off, chosen by the boolean extra
 * "isChecked". In set mode the pattern must be drawn twice and match; it is then saved,
 * "pattern_lock_toggle" becomes true and the activity returns RESULT_OK. In disable mode the
 * drawing is checked against the stored pattern; success clears the toggle and returns RESULT_OK,
 * while repeated failures or the forget-password dialog open LoginActivity. The completion
 * listener updates shared counters and the tip text on each drawing.
 */
package com.quavivio.app.all.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.quavivio.app.all.R;
import com.quavivio.app.all.patternlock.LocusPassWordView;
import com.quavivio.app.framework.util.PrefsUtil;
import com.quavivio.app.newbusiness.ui.base.BaseActivityY;

public class SetPatternPasswordActivity extends BaseActivityY implements View.OnClickListener {
	private final String tag = "SetPatternPasswordActivity";
	private LocusPassWordView patternView;
	private TextView tipText;
	private ImageButton backButton;
	private TextView titleText;
	
	/**
	 * Compared against every later drawing in set mode, since it is assigned only on the first
	 * one.
	 */
	private String firstPattern = "";//第一次记录下的密码，和第二次比较
	
	/**
	 * Never reset, so after a mismatch each new drawing is compared with the first pattern again
	 * rather than starting over.
	 */
	private int patternEntryCount = 0;
	/**
	 * Starting at 4, the fourth wrong drawing brings this to 0 and triggers the jump to login.
	 */
	private int remainingTries = 4;
	/**
	 * Set mode when true; a missing extra defaults to false, which means disable mode.
	 */
	private boolean lockEnabled;
	private TextView forgetPasswordText;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_pattern_password);
		// Must run before the listeners below call PrefsUtil.put.
		PrefsUtil.init(this);
		 
		patternView = (LocusPassWordView)findViewById(R.id.mLocusPassWordView);
		patternView.setPasswordMinLength(4);
		patternView.setOnCompleteListener(new LocusPassWordView.OnCompleteListener() {
			@Override
			public void onComplete(String password) {
				// Cleared first so the view is ready for the next attempt whatever the outcome.
				patternView.clearPattern();
				if (lockEnabled) {
					patternEntryCount += 1;
					if (patternEntryCount >= 2) {
						if (firstPattern.equals(password)) {
							PrefsUtil.put("pattern_lock_toggle", true);
							patternView.savePassword(password);//第二次设置成功
							SetPatternPasswordActivity.this.setResult(RESULT_OK);
							SetPatternPasswordActivity.this.finish();
						} else {
							//不一致提示
							tipText.setText(getString(R.string.rock_two_diff));
						}
					} else {
						tipText.setText(getString(R.string.rock_set_again));
						firstPattern = password;
					}
				} else {
					if (patternView.verifyPassword(password)) {//输入密码是否能解锁
						//成功
						PrefsUtil.put("pattern_lock_toggle", false);
						SetPatternPasswordActivity.this.setResult(RESULT_OK);
						SetPatternPasswordActivity.this.finish();
					} else {
						// Example: 4 becomes 3 after the first wrong drawing; the tip then shows 3
						// through the format string.
						remainingTries -= 1;
						if (remainingTries <= 0) {
							// 尝试次数用完，跳转到登录页
							PrefsUtil.put("pattern_lock_toggle", true);
							Intent loginIntent = new Intent(SetPatternPasswordActivity.this, LoginActivity.class);
							loginIntent.putExtra("fromBoot", false);
							// This activity is not finished here, so the tip update below still
							// runs and shows 0.
							startActivity(loginIntent);
						}
						String many_times = String.format(SetPatternPasswordActivity.this.getString(R.string.input_times_try), remainingTries);
						tipText.setText(many_times);
					}
				}
			}

			
		});
		tipText = (TextView)findViewById(R.id.tiptx);
		forgetPasswordText = (TextView)findViewById(R.id.forget_password_tx);
		forgetPasswordText.setOnClickListener(this);
		
		backButton = (ImageButton) findViewById(R.id.left_button);
		backButton.setVisibility(View.VISIBLE);
		backButton.setBackgroundResource(R.drawable.icon_back);
		backButton.setOnClickListener(this);
		titleText = (TextView) findViewById(R.id.title_text);
		titleText.setText( R.string.set_lock);
		Intent i = getIntent();
		lockEnabled = i.getBooleanExtra("isChecked", false);
		if (lockEnabled) {
			//绘制解锁图画
			tipText.setText(getString(R.string.draw_picture));
		} else {
			titleText.setText(getString(R.string.close_picture));
			tipText.setText(getString(R.string.add_pwd));
			forgetPasswordText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.left_button:
				// Code 99 lets the caller tell a back press apart from RESULT_OK.
				setResult(99);
				finish();
				break;
			case R.id.forget_password_tx:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.continue_to_work));
				// The negative button only dismisses the dialog; only the positive button runs
				// cancelToast.
				builder.setNegativeButton(getString(R.string.yes_yes), null);
				builder.setPositiveButton(getString(R.string.no_no),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								cancelToast();
							}
						});
				builder.create();
				builder.show();
				break;
			}
	}

	
	/**
	 * Turns the lock toggle off and opens login with "fromBoot" false, leaving this activity on
	 * the back stack.
	 */
	protected void cancelToast() {
		PrefsUtil.put("pattern_lock_toggle", false);
		Intent loginIntent = new Intent(this, LoginActivity.class);
		loginIntent.putExtra("fromBoot", false);
		startActivity(loginIntent);
	}
	
}
