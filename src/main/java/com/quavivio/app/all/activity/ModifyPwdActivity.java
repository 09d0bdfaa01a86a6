/*
 * Checks the three password fields on the device and sends the change through the shared
 * `ActivityService`. On the matching reply it stores the new password, encrypted, in the app's
 * static login state and in the saved accounts. The callback is added in `onCreate` and removed in
 * `onDestroy`. `requestId` ties the reply to this screen's request, and `newPassword` carries the
 * typed value from the click to the reply.
 */
package com.quavivio.app.all.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.R;
import com.quavivio.app.all.bean.Account;
import com.quavivio.app.all.service.ActivityService;
import com.quavivio.app.framework.app.Result;
import com.quavivio.app.framework.util.CryptoUtils2;
import com.quavivio.app.newbusiness.ui.base.BaseActivityY;

/**
 * Changes the logged-in account's password at the server. A remembered login is kept working with
 * the new password. Opened by the sign-in screen ("fromLogin"), it answers RESULT_OK with
 * "modifyPassword" = true once the password is changed.
 */
public class ModifyPwdActivity extends BaseActivityY implements View.OnClickListener,
        ActivityService.RequestCallback {
    /** Key the sign-in screen encrypts saved passwords with. */
    private static final String PASSWORD_KEY = "PASSWORD_KEY_PLACEHOLDER";
    /**
     * The shortest accepted new password; the same number goes into the error text.
     */
    private static final int MIN_LENGTH = 6;

    private EditText oldInput;
    private EditText newInput;
    private EditText confirmInput;
    private boolean fromLogin;
    /**
     * Stays -1 until a request is sent, so no reply is taken before then.
     */
    private int requestId = -1;
    private String newPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_pwd);
        fromLogin = getIntent().getBooleanExtra("fromLogin", false);
        ((TextView) findViewById(R.id.title_text)).setText(R.string.modify_password);
        ImageButton back = (ImageButton) findViewById(R.id.left_button);
        back.setVisibility(View.VISIBLE);
        back.setBackgroundResource(R.drawable.icon_back);
        back.setOnClickListener(this);
        oldInput = (EditText) findViewById(R.id.et_old_password);
        newInput = (EditText) findViewById(R.id.et_new_password);
        confirmInput = (EditText) findViewById(R.id.et_confirm_new_password);
        findViewById(R.id.btn_modify_password).setOnClickListener(this);
        // Must be paired with the removal in `onDestroy`, or the shared service keeps a reference
        // to a finished screen.
        ActivityService.getInstance(this).addCallback(this);
    }

    @Override
    protected void onDestroy() {
        ActivityService.getInstance(this).removeCallback(this);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // The back button and the submit button both come here; any view other than back counts as
        // submit.
        if (v.getId() == R.id.left_button) {
            finish();
            return;
        }
        String oldPassword = oldInput.getText().toString();
        String password = newInput.getText().toString();
        // Checks run in order and stop at the first failure: an empty old password, a new one
        // under 6 characters (e.g. "abc12" has 5), a confirmation that differs, then a new
        // password equal to the old one. The old password only has to be non-empty.
        if (TextUtils.isEmpty(oldPassword)) {
            showToast(getString(R.string.old_pwd_empty));
        } else if (password.length() < MIN_LENGTH) {
            showToast(getString(R.string.new_pwd_short, MIN_LENGTH));
        } else if (!password.equals(confirmInput.getText().toString())) {
            showToast(getString(R.string.pwd_different));
        } else if (password.equals(oldPassword)) {
            showToast(getString(R.string.new_pwd_same));
        } else {
            // Kept in a field for `keepSavedLogin`, because the inputs may be edited before the
            // reply arrives.
            newPassword = password;
            showLoading();
            requestId = ActivityService.getInstance(this).modifyPassword(hashCode(),
                    AllOnlineApp.sToken.access_token, AllOnlineApp.sAccount, oldPassword, password);
        }
    }

    @Override
    public void callback(int id, Result result) {
        // Replies carrying any other request id are ignored.
        if (id != requestId) {
            return;
        }
        hideLoading();
        if (!result.success) {
            showToast(result.errorMessage);
            return;
        }
        // Done only on success and before finishing, so the stored passwords match the new one at
        // the server.
        keepSavedLogin();
        showToast(getString(R.string.modify_pwd_ok));
        // Only the sign-in flow gets a result; otherwise the screen just closes.
        if (fromLogin) {
            setResult(RESULT_OK, new Intent().putExtra("modifyPassword", true));
        }
        finish();
    }

    /** The saved login of this account, if its password is remembered, takes the new password. */
    private void keepSavedLogin() {
        // Only the ciphertext is stored, both in the static field and in the accounts, never the
        // plain new password.
        String encrypted = new CryptoUtils2().encrypt(PASSWORD_KEY, newPassword);
        AllOnlineApp.sPassword = encrypted;
        for (Account a : AllOnlineApp.mDb.getAccounts()) {
            // Only entries of the current account that already hold a password are rewritten. An
            // empty password means it was not remembered, and it stays empty.
            if (a.account.equals(AllOnlineApp.sAccount) && !TextUtils.isEmpty(a.password)) {
                a.password = encrypted;
                AllOnlineApp.mDb.saveAccount(a);
            }
        }
    }
}
