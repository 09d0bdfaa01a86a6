/*
 * Lets the user bind a phone number to the community account in three server steps: tapping send
 * code calls validatePhone, a successful reply to that triggers requestSmsCode with the string the
 * reply carries, and tapping confirm calls bindPhone with the phone and the typed code. All
 * replies arrive in callback from the shared ActivityService instance, and each is accepted only
 * when its request id matches the id stored when that request was sent. A Handler-driven countdown
 * keeps the send button locked for about 59 seconds after each tap, and text watchers enable the
 * two buttons only for well-formed input. On a successful bind the new number is stored on the
 * community user and returned to the caller as a formatted result extra.
 */
package com.quavivio.app.all.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.R;
import com.quavivio.app.all.dialog.ConfirmDialog;
import com.quavivio.app.all.service.ActivityService;
import com.quavivio.app.framework.app.Result;
import com.quavivio.app.framework.util.NetworkUtil;
import com.quavivio.app.framework.util.StringUtils;
import com.quavivio.app.newbusiness.ui.base.BaseActivityY;
import com.quavivio.app.util.LoadingDialog;

/**
 * 绑定手机号界面
 */
public class CommunityBindPhoneActivity extends BaseActivityY implements View.OnClickListener,
        ActivityService.RequestCallback {
    /**
     * Shared service instance, registered as a callback in onCreate and removed in onDestroy so
     * replies stop reaching this activity once it is gone.
     */
    private ActivityService accountService;

    /**
     * Ids returned by the service for the pending validate and SMS requests (bindRequestId below
     * for the bind). callback compares them with each reply's requestId so replies to other or
     * older requests are ignored, and setting one to -1 drops any late reply for it.
     */
    private int verifyRequestId;
    private int sendCodeRequestId;

    private EditText phoneInput;
    private EditText codeInput;
    private TextView sendCodeButton;
    private TextView confirmButton;

    /**
     * Phone captured when a request is sent, so later steps (requestSmsCode, the 3039 retry, the
     * success handler) use that value even if the field has changed since.
     */
    private String phoneNumber;

    /**
     * The only message type the countdown handler acts on; removing it from the queue stops a
     * running countdown.
     */
    private static final int COUNTDOWN_MSG = 1;
    // 重发按钮倒计时时间（s）
    private int secondsLeft = 60;

    // 已收到短信验证码请求结果的标志位，用以区别于倒数到0的情况
    private boolean codeRequestFailed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community_bindphone);
        // getInstance(this) gives the shared service, and addCallback makes this activity's
        // callback receive the replies handled below.
        accountService = ActivityService.getInstance(this);
        accountService.addCallback(this);
        // cancelToast binds the widgets, attaches the watchers and sets both buttons' initial
        // state; it must run after setContentView or the findViewById calls return null.
        cancelToast();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void cancelToast() {
        // 设置actionbar中left的点击事件和标题
        findViewById(R.id.actionbar_left).setOnClickListener(this);
        ((TextView) findViewById(R.id.actionbar_title)).setText(R.string.bindphone_title);

        phoneInput = (EditText) findViewById(R.id.login_et_phone);
        codeInput = (EditText) findViewById(R.id.login_et_code);
        sendCodeButton = (TextView) findViewById(R.id.login_tv_sendcode);
        confirmButton = (TextView) findViewById(R.id.login_confirm);

        // Each watcher carries the id of its field so afterTextChanged knows which buttons to
        // refresh.
        phoneInput.addTextChangedListener(new InputWatcher(R.id.login_et_phone));
        codeInput.addTextChangedListener(new InputWatcher(R.id.login_et_code));

        sendCodeButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);

        // resetCountdown(false) sets secondsLeft to 60 and the first-time label;
        // updateSendCodeButton reads secondsLeft == 60 as no countdown running.
        resetCountdown(false);
        updateConfirmButton();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionbar_left: {
                // 点击左键回退
                onBackPressed();
                break;
            }
            case R.id.login_tv_sendcode: {
                if (NetworkUtil.getInstance().isNetworkAvailable() == true) {
                    // Disabled at once: a disabled view gets no clicks, so a second tap cannot
                    // start another countdown or request while this one runs.
                    sendCodeButton.setEnabled(false);
                    sendCodeButton.setTextColor(Color.argb(178, 255, 255, 255));
                    codeInput.requestFocus();
                    // Starts the countdown without delay: the first message lowers secondsLeft
                    // from 60 to 59, then one message follows per second.
                    countdownHandler.sendEmptyMessage(COUNTDOWN_MSG);
                    // Cleared so the countdown handler can tell whether any SMS-code reply arrived
                    // before it reached zero.
                    codeRequestFailed = false;
                    phoneNumber = phoneInput.getText().toString().trim();
                    // Only the validation is sent here; the SMS request itself goes out from
                    // callback once this validation succeeds.
                    verifyRequestId = accountService.validatePhone(this.hashCode());
                } else {
                    Toast.makeText(this, R.string.bindphone_toast_network_error,
                            Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case R.id.login_confirm: {
                if (NetworkUtil.getInstance().isNetworkAvailable() == true) {
                    String phone = phoneInput.getText().toString().trim();
                    String code = codeInput.getText().toString().trim();
                    phoneNumber = phone;
                    // channelChecked is false on the first attempt; it becomes true only from the
                    // confirmation dialog shown for status 3039.
                    startBind(phone, code, false);
                } else {
                    Toast.makeText(this, R.string.bindphone_toast_network_error,
                            Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }

    @Override
    public void callback(int requestId, Result result) {
        // Replies can arrive after finish(); view updates and toasts are skipped then.
        if (isFinishing()) {
            return;
        }
        // 捕获所有处理结果时可能出现的异常，以保证程序不会因为这些异常而退出
        try {
            // 网络错误
            if (result.statusCode == -10) {
                // A network error on the SMS or bind request stops the countdown and restores the
                // resend label; on the validate request only this toast is shown, so the countdown
                // runs on to zero and then shows its own failure toast.
                Toast.makeText(this, R.string.bindphone_toast_network_error, Toast.LENGTH_SHORT)
                        .show();
                if (result.apiCode == 2584
                        && sendCodeRequestId == requestId) {
                    // 在向服务器发送验证请求中出现网络错误
                    codeRequestFailed = true;
                    // Removing the queued message halts the countdown before resetCountdown puts
                    // secondsLeft back to 60.
                    countdownHandler.removeMessages(COUNTDOWN_MSG);
                    resetCountdown(true);
                } else if (result.apiCode == 2585
                        && bindRequestId == requestId) {
                    // 在请求绑定手机过程中出现网络错误
                    codeRequestFailed = true;
                    countdownHandler.removeMessages(COUNTDOWN_MSG);
                    resetCountdown(true);
                }
            } else {
                // Reply to requestSmsCode: on failure the countdown stops and the button is
                // re-enabled with the resend label; on success the countdown keeps running.
                if (result.apiCode == 2584
                        && sendCodeRequestId == requestId) {
                    // 发送验证请求结果
                    if (!result.success) {
                        // 失败
                        countdownHandler.removeMessages(COUNTDOWN_MSG);
                        resetCountdown(true);
                        Toast.makeText(this, R.string.bindphone_toast_get_sms_code_fail,
                                Toast.LENGTH_SHORT).show();
                    }
                    // Set for success and failure alike; it records that a reply arrived, which
                    // keeps the countdown handler from showing its timeout toast at zero.
                    codeRequestFailed = true;
                } else if (result.apiCode == 2577
                        && verifyRequestId == requestId) {
                    // 验证手机结果
                    if (result.success) {
                        // The successful validate reply carries a string in mResult that goes to
                        // requestSmsCode with the captured phone; the new id replaces
                        // sendCodeRequestId so only this SMS reply is matched next.
                        sendCodeRequestId = accountService.requestSmsCode(hashCode(), phoneNumber,
                                (String) result.mResult);
                    } else {
                        // 失败
                        countdownHandler.removeMessages(COUNTDOWN_MSG);
                        resetCountdown(true);
                        Toast.makeText(this, R.string.bindphone_toast_get_sms_code_fail,
                                Toast.LENGTH_SHORT).show();
                    }
                } else if (result.apiCode == 2585
                        && this.bindRequestId == requestId) {
                    // 绑定手机结果
                    if (result.success) {
                        Toast.makeText(this, R.string.bindphone_toast_bind_suc, Toast.LENGTH_SHORT)
                                .show();
                        // Closes the loading dialog opened by startBind before the screen
                        // finishes.
                        progressDialog5.dismiss();
                        // The bound number is written to the in-memory community user and,
                        // formatted by StringUtils.formatPhone, returned to the caller with
                        // RESULT_OK.
                        AllOnlineApp.getCommunityUser().setTel(phoneNumber);
                        setResult(Activity.RESULT_OK, new Intent().putExtra(
                                "extra_community_account_setting_meta",
                                StringUtils.formatPhone(this, phoneNumber)));
                        finish();
                    } else {
                        // On bind failure, status 3006 shows the code-error toast, 3039 asks for
                        // confirmation and retries, and any other status shows the generic failure
                        // toast.
                        switch (result.statusCode) {
                            case 3006: {
                                Toast.makeText(this, R.string.bindphone_toast_smscode_error,
                                        Toast.LENGTH_SHORT).show();
                                break;
                            }
                            case 3039: {
                                ConfirmDialog confirmDialog = new ConfirmDialog(this);
                                confirmDialog.setOnConfirmClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        // Retries with channelChecked true, using the phone
                                        // captured at the first attempt and the code now in the
                                        // field; startBind opens a new loading dialog and replaces
                                        // bindRequestId.
                                        startBind(phoneNumber, codeInput.getText().toString()
                                                .trim(), true);
                                    }
                                });
                                confirmDialog.show();
                                break;
                            }
                            default: {
                                Toast.makeText(this, R.string.bindphone_toast_bind_fail,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                        // Runs after every failure branch, including 3039, so the first attempt's
                        // loading dialog closes; a retry opens its own.
                        progressDialog5.dismiss();
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        if (accountService != null) {
            // Unregisters from the shared service so replies stop reaching this activity.
            accountService.removeCallback(this);
        }
        if (countdownHandler != null) {
            // A null token removes every queued countdown message, so handleMessage does not run
            // against a destroyed activity.
            countdownHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    private void resetCountdown(boolean failed) {
        // 60 doubles as the idle marker: updateSendCodeButton enables the button only when
        // secondsLeft is exactly 60.
        secondsLeft = 60;
        // failed picks the resend label; false is passed only for the first display from
        // cancelToast.
        if (failed) {
            sendCodeButton.setText(R.string.bindphone_resend_code);
        } else {
            sendCodeButton.setText(R.string.bindphone_send_code);
        }
        updateSendCodeButton();
    }

    /**
     * Created as a field on the main thread, so without a Looper argument it is bound to the main
     * Looper and handleMessage may update views.
     */
    Handler countdownHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {

                    case COUNTDOWN_MSG: {
                        // Trace: the first message turns 60 into 59 and shows 59; each later one
                        // fires 1000 ms after the previous, so 1 shows about 58 s after the tap
                        // and the reset comes at about 59 s.
                        secondsLeft--;
                        if (secondsLeft > 0) {
                            sendCodeButton.setText(getString(
                                    R.string.bindphone_sms_code_countdown_text, secondsLeft));
                            countdownHandler.sendEmptyMessageDelayed(COUNTDOWN_MSG, 1000);
                        } else {
                            // 倒数到0
                            resetCountdown(true);
                            // No SMS-code reply arrived in time: show the failure toast and set
                            // sendCodeRequestId to -1 so a reply arriving later is ignored.
                            if (!codeRequestFailed) {
                                Toast.makeText(CommunityBindPhoneActivity.this,
                                        R.string.bindphone_toast_get_sms_code_fail,
                                        Toast.LENGTH_SHORT).show();
                                sendCodeRequestId = -1;
                            }
                        }
                        break;
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    class InputWatcher implements TextWatcher {
        int viewId = 0;

        public InputWatcher(int id) {
            viewId = id;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Phone changes affect both buttons; code changes only the confirm button, since the
            // send button depends on the phone and the countdown alone.
            switch (viewId) {
                case R.id.login_et_phone: {
                    updateSendCodeButton();
                    updateConfirmButton();
                    break;
                }
                case R.id.login_et_code: {
                    updateConfirmButton();
                    break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The keyboard is hidden on both exit paths, back press and finish().
        hideKeyboard();
        super.onBackPressed();
    }

    @Override
    public void finish() {
        hideKeyboard();
        super.finish();
    }

    private void hideKeyboard() {
        try {
            // If nothing has focus, getCurrentFocus returns null; the resulting exception is
            // caught and the keyboard is left as it is.
            InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
        }
    }

    private void startBind(String phone, String code, boolean channelChecked) {
        // Each call opens a new loading dialog and replaces progressDialog5; cancelling it or
        // reaching the 30000 timeout passed here sets bindRequestId to -1, so a bind reply
        // arriving afterwards is ignored and only the failure toast remains.
        progressDialog5 = LoadingDialog.show(CommunityBindPhoneActivity.this, "",
                getString(R.string.bindphone_toast_binding), true, 30000, new LoadingDialog.CancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        bindRequestId = -1;
                        Toast.makeText(CommunityBindPhoneActivity.this,
                                R.string.bindphone_toast_bind_fail, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onTimeout(DialogInterface dialog) {
                        bindRequestId = -1;
                        Toast.makeText(CommunityBindPhoneActivity.this,
                                R.string.bindphone_toast_bind_fail, Toast.LENGTH_SHORT).show();
                    }
                });
        progressDialog5.setMessage(getString(R.string.bindphone_toast_binding));
        // Sends the app token, the user's ticket and the channel id together with phone, code and
        // channelChecked; the returned id is what callback matches for this attempt.
        bindRequestId = accountService.bindPhone(hashCode(), AllOnlineApp.sToken.access_token,
                AllOnlineApp.getCommunityUser().getTicket(), AllOnlineApp
                        .channelId(CommunityBindPhoneActivity.this), phone, code, channelChecked);
    }

    private void updateSendCodeButton() {
        if (phoneInput == null || sendCodeButton == null) {
            return;
        }
        String phone = phoneInput.getText().toString().trim();
        // Enabled only for an 11-character input starting with 1 while no countdown runs; a
        // 10-character input or any secondsLeft below 60 keeps it disabled, drawn in white at
        // alpha 178, about 70% opaque.
        if (phone.length() == 11 && phone.startsWith("1") && secondsLeft == 60) {
            sendCodeButton.setEnabled(true);
            sendCodeButton.setTextColor(Color.rgb(255, 255, 255));
        } else {
            sendCodeButton.setEnabled(false);
            sendCodeButton.setTextColor(Color.argb(178, 255, 255, 255));
        }
    }

    private void updateConfirmButton() {
        if (codeInput == null || confirmButton == null || phoneInput == null) {
            return;
        }
        String code = codeInput.getText().toString().trim();
        String phone = phoneInput.getText().toString().trim();

        // Confirm needs a well-formed phone and a code of exactly 6 characters after trimming; a
        // 5- or 7-character code keeps it disabled.
        if (phone.length() == 11 && phone.startsWith("1") && code.length() == 6) {
            confirmButton.setEnabled(true);
            confirmButton.setTextColor(Color.rgb(255, 255, 255));
        } else {
            confirmButton.setEnabled(false);
            confirmButton.setTextColor(Color.argb(178, 255, 255, 255));
        }
    }

    /**
     * Id of the current bind request; -1 after the loading dialog is cancelled or times out.
     */
    private int bindRequestId;
    /**
     * Loading dialog of the latest bind attempt; callback dismisses it when the reply comes.
     */
    private LoadingDialog progressDialog5;
}
