/*
 * Runs the forgotten-password reset for the account passed in the "account" extra. On open it
 * requests an SMS code and starts a 60-second countdown on the get-code button. The confirm button
 * checks the two password fields and the code before calling resetPassword. Both network calls go
 * through ApiClient with the RxSchedulers transformers and are registered with addDisposable from
 * the base activity, and their subscribers update the sent-tip view or show a toast. The countdown
 * runs on a background thread and only posts counts to countdownHandler, which changes the button
 * text on the handler's thread.
 */
package com.quavivio.app.all.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.quavivio.app.all.AppSession;
import com.quavivio.app.all.R;
import com.quavivio.app.all.widget.ClearEditView;
import com.quavivio.app.framework.app.Result;
import com.quavivio.app.framework.widget.LoadingDialog;
import com.quavivio.app.newbusiness.data.ApiClient;
import com.quavivio.app.newbusiness.data.ApiSubscriber;
import com.quavivio.app.newbusiness.data.ExceptionHandle;
import com.quavivio.app.newbusiness.data.RxSchedulers;
import com.quavivio.app.newbusiness.model.response.RespBase;
import com.quavivio.app.newbusiness.ui.base.BaseActivityY;
import com.quavivio.app.all.service.ActivityService;

public class ResetPswdActivity extends BaseActivityY implements View.OnClickListener {
    private final static String TAG = "ResetPswdActivity";

    private TextView titleView;// 标题
    private ImageButton leftButton;// 返回按钮
    private TextView sendTipView;// 发送后效果
    private Button getCodeButton;
    private ClearEditView validateCodeInput, newPasswordInput, confirmPasswordInput;// 输入验证码，新密码
    private Button confirmButton;// 确定按钮
    private ActivityService accountService;// 请求服务
    private LoadingDialog loadingDialog;// 请求加载框

    /**
     * account is set once in cancelToast and reused by every code request and by the reset call;
     * the other three hold the last values read on confirm.
     */
    private String account, newPassword, confirmPassword, smsCode;

    /**
     * Created with the activity, so it handles messages on the main thread and may change the
     * button; msg.what carries the seconds left.
     */
    private Handler countdownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int count = msg.what;
            // A count of 0 ends the countdown: the button becomes clickable again and offers to
            // resend.
            if (count == 0) {
                getCodeButton.setClickable(true);
                getCodeButton.setText(getString(R.string.get_smscode_again));
            } else {
                // Other counts are shown as the number followed by the input_seconds text, e.g. 42
                // followed by that text.
                getCodeButton.setText(count + getString(R.string.input_seconds));
            }
        }
    };

    public void handleResult(int reqId, Result result) {
        // statusCode -10 dismisses the dialog and returns early; every other path reaches the
        // dismissal at the end.
        if (result.statusCode == -10) {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            Toast.makeText(this, getString(R.string.network_error), 0).show();
            return;
        } else if (result.statusCode == 1) {
            if (result.apiCode == 1032) {
                sendTipView.setVisibility(View.VISIBLE);
                sendTipView.setText(getString(R.string.validate_has_send));
            } else if (result.apiCode == 1033) {
                Toast.makeText(this, R.string.reset_pwd_ok, Toast.LENGTH_SHORT).show();
            }
        } else if (!TextUtils.isEmpty(result.errorMessage)) {
            Toast.makeText(this, result.errorMessage,
                    0).show();
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_pswd);
        // Views are bound before cancelToast because the countdown it starts disables
        // getCodeButton.
        bindViews();
        // Reads the account from the intent and sends its code once.
        cancelToast();
    }

    private void cancelToast() {
        // A missing extra leaves account null, and that null is passed on to the code request.
        account = getIntent().getStringExtra("account");
        resendSmsCode(account);
        // The toast is shown as soon as the request is started, not after it succeeds.
        Toast.makeText(this, getString(R.string.sms_code_sent), Toast.LENGTH_SHORT).show();
    }

    private void bindViews() {
        titleView = (TextView) findViewById(R.id.title_text);
        leftButton = (ImageButton) findViewById(R.id.left_button);
        sendTipView = (TextView) findViewById(R.id.sendtip);
        validateCodeInput = (ClearEditView) findViewById(R.id.et_validate_number);
        getCodeButton = (Button) findViewById(R.id.btn_validate_number);
        newPasswordInput = (ClearEditView) findViewById(R.id.et_confirm_password);
        confirmPasswordInput = (ClearEditView) findViewById(R.id.et_reconfirm_password);
        confirmButton = (Button) findViewById(R.id.btn_confirm_password);
        titleView.setText(R.string.forget_password);
        leftButton.setVisibility(View.VISIBLE);
        leftButton.setBackgroundResource(R.drawable.icon_back);
        leftButton.setOnClickListener(this);
        getCodeButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.left_button: {
                finish();
            }
            break;
            case R.id.btn_validate_number: {
                // Presses while the countdown runs are ignored because startCountdown made the
                // button unclickable.
                resendSmsCode(account);
            }
            break;
            case R.id.btn_confirm_password: {
                newPassword = newPasswordInput.getText().toString();
                confirmPassword = confirmPasswordInput.getText().toString();
                // Checks run in order: both passwords filled, then equal, then a code entered;
                // each failure shows its toast and breaks out without sending a request.
                if (TextUtils.isEmpty(newPassword) || TextUtils.isEmpty(confirmPassword)) {
                    Toast.makeText(this, getString(R.string.new_pwd), Toast.LENGTH_SHORT).show();
                    break;
                }
                if (!newPassword.equals(confirmPassword)) {
                    Toast.makeText(this, getString(R.string.pwd_different), Toast.LENGTH_SHORT).show();
                    break;
                }
                smsCode = validateCodeInput.getText().toString();
                if (smsCode.equals("")) {
                    Toast.makeText(this, R.string.reset_input_smscode, Toast.LENGTH_SHORT).show();
                    break;
                }
                // Sends the password as typed, with the code and the account read at startup.
                resetPassword(smsCode, newPassword, account);
            }
            break;
        }
    }

    /**
     * Requests a forget-password SMS code for the account with the session's client type and
     * language; success reveals the sent tip and failure shows the error code message as a toast.
     */
    private void sendSmsCode(String account) {
        // Subscribed through addDisposable so the request is tied to the activity's
        // subscriptions.
        addDisposable(ApiClient.getInstance().getForgetSmsCode(AppSession.getInstance().getClientType(), AppSession.getInstance().getLanguage(), account)
                .compose(RxSchedulers.applySchedulers())
                .compose(RxSchedulers.handleResponse()).subscribeWith(new ApiSubscriber() {
                    @Override
                    public void onNext(Object o) {
                        RespBase base = (RespBase) o;
                        handleSuccess(base);
                    }

                    @Override
                    public void onFailure(ExceptionHandle.ResponeThrowable e) {
                        showToast(e.getErrCodeMessage());
                    }
                    /**
                     * 返回的成功状态
                     */
                    public void handleSuccess(RespBase base) {
                        sendTipView.setVisibility(View.VISIBLE);
                        sendTipView.setText(getString(R.string.validate_has_send));
                    }
                }));
    }

    private void resendSmsCode(String account) {
        // The request and the countdown start together, so the button stays locked even if the
        // request later fails.
        sendSmsCode(account);
        startCountdown();
    }

    private void startCountdown() {
        // Locked before the thread starts, so a quick second tap cannot start another countdown.
        getCodeButton.setClickable(false);
        new Thread() {
            @Override
            public void run() {
                super.run();
                // Posts 60, 59, down to 1, about one second apart, then 0 after the loop, so the
                // button unlocks after roughly 60 seconds.
                int countdownTime = 60;
                while (countdownTime > 0) {
                    countdownHandler.sendEmptyMessage(countdownTime);
                    countdownTime--;
                    try {
                        // An interrupt only cuts that one-second sleep short; the loop keeps
                        // counting down.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                countdownHandler.sendEmptyMessage(countdownTime);// 执行到0代表计时结束
            }
        }.start();
    }

    /**
     * Submits the code, new password and account; success shows the reset-done toast and leaves
     * the screen open, and failure goes through showMessage rather than showToast.
     */
    private void resetPassword(String smsCode, String newPassword, String account) {
        addDisposable(ApiClient.getInstance().resetPassword(AppSession.getInstance().getClientType(),
                AppSession.getInstance().getLanguage(), smsCode, newPassword, account)
                .compose(RxSchedulers.applySchedulers()).compose(RxSchedulers.handleResponse())
                .subscribeWith(new ApiSubscriber() {
                    @Override
                    public void onNext(Object o) {
                        RespBase base = (RespBase) o;
                        handleSuccess(base);
                    }

                    @Override
                    public void onFailure(ExceptionHandle.ResponeThrowable e) {
                        showMessage(e.getErrCodeMessage());
                    }
                    /**
                     * 返回的成功状态
                     */
                    public void handleSuccess(RespBase base) {
                        showToast(getResources().getString(R.string.reset_pwd_ok));
                    }
                }));
    }

}
