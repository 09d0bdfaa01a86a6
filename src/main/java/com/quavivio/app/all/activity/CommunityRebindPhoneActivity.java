/*
 * Drives a phone-number rebind for the community user through a PhoneInputDialog, an SMS code
 * request with a 60-second resend countdown, and a final bind call. The calls go through
 * ActivityService, and their results come back asynchronously to callback(). There, each result is
 * matched to a request by its api code and by the id stored when the request was sent. The
 * countdown runs on the Handler, and the smsCodeFailed flag is shared between the Handler and
 * callback().
 */
package com.quavivio.app.all.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.R;
import com.quavivio.app.all.dialog.PhoneInputDialog;
import com.quavivio.app.all.dialog.SmsCodeDialog;
import com.quavivio.app.all.service.ActivityService;
import com.quavivio.app.framework.app.Result;
import com.quavivio.app.framework.util.NetworkUtil;
import com.quavivio.app.framework.util.StringUtils;
import com.quavivio.app.util.LoadingDialog;

public class CommunityRebindPhoneActivity extends ExActivity implements
		OnClickListener, ActivityService.RequestCallback {

	private final static int MSG_COUNTDOWN = 1;

	private ActivityService communityService;
	/**
	 * Ids returned by the service calls; setting one to -1 makes a late result for that request
	 * fail the id comparison in callback().
	 */
	private int checkRequestId, sendRequestId, rebindRequestId;

	private TextView phoneHintView;
	private LoadingDialog loadingDialog;
	/**
	 * Seconds left before resending is allowed; the Handler decrements it, and resetCountdown
	 * restores it to 60.
	 */
	private int countdownSeconds = 60;

	private SmsCodeDialog smsCodeDialog;
	/**
	 * When still false as the countdown reaches zero, the Handler shows a get-code failure toast.
	 */
	private boolean smsCodeFailed = false;
	/**
	 * Kept from the input dialog because the send-result and bind-success branches of callback()
	 * need the number after the dialog is gone.
	 */
	private String phoneNumber;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_community_rebindphone);
		communityService = ActivityService.getInstance(this);
		// Registers for results; onDestroy removes this registration.
		communityService.addCallback(this);
		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public void initViews() {
		findViewById(R.id.actionbar_left).setOnClickListener(this);
		((TextView) findViewById(R.id.actionbar_title))
				.setText(R.string.bindphone_phonenum);

		findViewById(R.id.rebind).setOnClickListener(this);
		phoneHintView = (TextView) findViewById(R.id.phone_hint);
		showCurrentPhone();
	}

	private void showCurrentPhone() {
		phoneHintView
				.setText(getString(R.string.bindphone_now_phonenum_hint, StringUtils.formatPhone(CommunityRebindPhoneActivity.this, AllOnlineApp.getCommunityUser().getTel())));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.actionbar_left:
			onBackPressed();
			break;
		case R.id.rebind:
			showRebindDialog();
			break;
		}
	}

	/**
	 * The confirm listener opens the code dialog before requesting the code, so updateCountdown
	 * has a dialog to label.
	 */
	private void showRebindDialog() {
		final PhoneInputDialog dialog = new PhoneInputDialog(this);
		dialog.setOnConfirmListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String phone = dialog.getPhone();
				phoneNumber = phone;
				showSmsCodeDialog(phone);
				requestSmsCode();
			}
		});
		dialog.show();
	}

	/**
	 * Starts the two-step code request; the SMS request itself is only made in callback() once
	 * validatePhone succeeds.
	 */
	private void requestSmsCode() {
		if (!NetworkUtil.getInstance().isNetworkAvailable()) {
			Toast.makeText(this, R.string.bindphone_toast_network_error,
					Toast.LENGTH_SHORT).show();
			resetCountdown();
		} else {
			// Sets only the label to 60; countdownSeconds keeps its current value.
			updateCountdown(60);
			// Sent without delay, so the first tick runs at once and turns 60 into 59.
			handler.sendEmptyMessage(MSG_COUNTDOWN);
			smsCodeFailed = false;
			sendRequestId = communityService.validatePhone(hashCode());
		}
	}

	/**
	 * 重新绑定手机
	 *
	 * @param phone
	 *            手机号码
	 * @param smsCode
	 *            短信验证码
	 */
	private void rebindPhone(String phone, String smsCode) {
		// Blocks the screen for up to 30000 ms; a cancel or timeout drops the request id so a late
		// reply is ignored.
		loadingDialog = LoadingDialog.show(this, "",
				getString(R.string.bindphone_toast_binding), true, 30000,
				new LoadingDialog.CancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						rebindRequestId = -1;
						Toast.makeText(CommunityRebindPhoneActivity.this, R.string.bindphone_toast_rebind_fail, Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onTimeout(DialogInterface dialogInterface) {
						rebindRequestId = -1;
						Toast.makeText(CommunityRebindPhoneActivity.this, R.string.bindphone_toast_rebind_fail, Toast.LENGTH_SHORT).show();
					}
				});
		loadingDialog.setMessage(getString(R.string.bindphone_toast_binding));
		rebindRequestId = communityService.bindPhone(hashCode(),
				AllOnlineApp.sToken.access_token,
				AllOnlineApp.getCommunityUser().getTicket(), phone, smsCode);
	}

	/**
	 * The resend listener requests a new code and clears the typed input; submitting passes this
	 * phone and the typed code to rebindPhone.
	 */
	private void showSmsCodeDialog(final String phone) {
		smsCodeDialog = new SmsCodeDialog(this);
		smsCodeDialog.setOnResendListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				requestSmsCode();
				smsCodeDialog.clearInput();
			}
		});
		smsCodeDialog.setSmsCodeListener(new SmsCodeDialog.SmsCodeListener() {
			@Override
			public void onSubmit(String smsCode) {
				rebindPhone(phone, smsCode);
			}
		});
		smsCodeDialog.setPhoneInfo(getString(R.string.bindphone_smscode_hint, phone), phone);
		smsCodeDialog.show();
	}

	/**
	 * Runs one tick per second, for example 60 → 59 at once, then 58 one second later, until the
	 * count reaches 0 and the button is re-enabled.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case MSG_COUNTDOWN:
					countdownSeconds--;
					if (countdownSeconds > 0) {
						updateCountdown(countdownSeconds);
						handler.sendEmptyMessageDelayed(MSG_COUNTDOWN, 1000);
					} else {
						resetCountdown();
						if (!smsCodeFailed) {
							Toast.makeText(CommunityRebindPhoneActivity.this,
									R.string.bindphone_toast_get_sms_code_fail,
									Toast.LENGTH_SHORT).show();
							// Drops the pending check request so its late result no longer
							// matches.
							checkRequestId = -1;
						}
					}
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private void resetCountdown() {
		countdownSeconds = 60;
		if (smsCodeDialog != null) {
			smsCodeDialog.setResendButton(getString(R.string.bindphone_resend_code), true);
		}
	}

	private void updateCountdown(int second) {
		if (smsCodeDialog != null) {
			smsCodeDialog.setResendButton(getString(R.string.bindphone_sms_code_countdown_text2, second), false);
		}
	}

	/**
	 * Results for other requests or codes fall through every branch and are ignored.
	 */
	@Override
	public void callback(int requestHashCode, Result result) {
		// Skips any UI work once the activity is closing.
		if (isFinishing())
			return;
		try {
			// api codes: 2584 sms code check, 2577/2585 sms code send, 2586 phone rebind
			if (result.statusCode == -10) {
				Toast.makeText(this, R.string.bindphone_toast_network_error, Toast.LENGTH_SHORT).show();
				if (result.apiCode == 2584 && checkRequestId == requestHashCode) {
					smsCodeFailed = true;
					handler.removeMessages(MSG_COUNTDOWN);
					resetCountdown();
				} else if (result.apiCode == 2577 && sendRequestId == requestHashCode) {
					smsCodeFailed = true;
					handler.removeMessages(MSG_COUNTDOWN);
					resetCountdown();
				}
			} else {
				if (result.apiCode == 2584 && checkRequestId == requestHashCode) {
					if (!result.success) {
						handler.removeMessages(MSG_COUNTDOWN);
                        resetCountdown();
                        Toast.makeText(this,
                                R.string.bindphone_toast_get_sms_code_fail,
                                Toast.LENGTH_SHORT).show();
					}
					// Set whether or not the check succeeded, so the countdown end shows no
					// failure toast.
					smsCodeFailed = true;
				} else if (result.apiCode == 2577
						&& sendRequestId == requestHashCode) {
					if (result.success) {
						// The string returned by the send step is passed on to the SMS code
						// request, and that request's id becomes checkRequestId.
						checkRequestId = communityService.requestSmsCode(
								hashCode(), phoneNumber, (String) result.mResult);
					} else {
						handler.removeMessages(MSG_COUNTDOWN);
						resetCountdown();
						Toast.makeText(
										CommunityRebindPhoneActivity.this,
										R.string.bindphone_toast_get_sms_code_fail,
										Toast.LENGTH_SHORT).show();
					}
				} else if (result.apiCode == 2586 && rebindRequestId == requestHashCode) {
					if (result.success) {
						if (smsCodeDialog != null) smsCodeDialog.dismiss();
						// Updates the cached user before showCurrentPhone so the hint shows the
						// new number.
						AllOnlineApp.getCommunityUser().setTel(phoneNumber);
                        showCurrentPhone();
                        dismissLoadingDialog();
						Toast.makeText(this,
								R.string.bindphone_toast_rebind_suc,
								Toast.LENGTH_SHORT).show();
						// Returns the formatted new number to the caller under this extra key.
						setResult(Activity.RESULT_OK,
								new Intent()
										.putExtra(
												"extra_community_account_setting_meta",
												StringUtils.formatPhone(this,
														phoneNumber)));
						finish();
					} else {
						// A failure maps to one of three toasts. Status 3039 closes the code
						// dialog, while 3006 and every other status only clear the input so the
						// user can retry.
						switch (result.statusCode) {
						case 3006:
							Toast.makeText(
											this,
											R.string.bindphone_toast_smscode_error,
											Toast.LENGTH_SHORT).show();
							if (smsCodeDialog != null) smsCodeDialog.clearInput();
							break;
						case 3039:
							Toast.makeText(
											this,
											R.string.bindphone_toast_phone_is_bind2,
											Toast.LENGTH_SHORT).show();
							if (smsCodeDialog != null) smsCodeDialog.dismiss();
							break;
						default:
							Toast.makeText(this,
									R.string.bindphone_toast_bind_fail,
									Toast.LENGTH_SHORT).show();
							if (smsCodeDialog != null) smsCodeDialog.clearInput();
							break;
						}
						dismissLoadingDialog();
					}
				}
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Checks isFinishing and isShowing so a dialog that has already closed or timed out is not
	 * dismissed again.
	 */
	private void dismissLoadingDialog() {
		if (!isFinishing() && loadingDialog != null && loadingDialog.isShowing())
			loadingDialog.dismiss();
	}

	@Override
	protected void onDestroy() {
		// Stops the service from calling back into this activity after it is destroyed.
		if (communityService != null) {
			communityService.removeCallback(this);
		}
		super.onDestroy();
	}
}
