/*
 * Takes a phone number and an SMS code and sends both, with the account from the intent and the
 * app's access token, through the shared ActivityService. Both buttons share one click handler.
 * "Get code" sends an empty code, and "confirm" sends the typed one. Replies come back through the
 * service callback, which is registered in onCreate and dropped in onDestroy. Only the reply whose
 * id matches the last request sent is acted on.
 */
package com.quavivio.app.all.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.R;
import com.quavivio.app.all.service.ActivityService;
import com.quavivio.app.framework.app.Result;
import com.quavivio.app.framework.util.StringUtils;
import com.quavivio.app.newbusiness.ui.base.BaseActivityY;

/**
 * Binds a mobile number to the account (extra "account"): the server sends an SMS code to the
 * number, and the code proves it.
 */
public class BindPhoneNumActivity extends BaseActivityY implements View.OnClickListener,
        ActivityService.RequestCallback {
    private ActivityService service;
    private String account;
    private EditText phoneEdit, codeEdit;
    /**
     * Id of the request in flight, or -1 when there is none, so replies meant for other screens or
     * earlier requests are ignored.
     */
    private int requestId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_phone_num);
        account = getIntent().getStringExtra("account");
        ((TextView) findViewById(R.id.title_text)).setText(R.string.bind_phone_title);
        ((TextView) findViewById(R.id.tv_account)).setText(account);
        ImageButton back = (ImageButton) findViewById(R.id.left_button);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(this);
        phoneEdit = (EditText) findViewById(R.id.bind_phone_et);
        codeEdit = (EditText) findViewById(R.id.bind_code_et);
        findViewById(R.id.btn_get_code).setOnClickListener(this);
        findViewById(R.id.bind_confirm_btn).setOnClickListener(this);
        service = ActivityService.getInstance(this);
        service.addCallback(this);
    }

    @Override
    protected void onDestroy() {
        // The callback is removed before teardown so a reply that arrives later no longer reaches
        // this screen.
        service.removeCallback(this);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.left_button) {
            finish();
            return;
        }
        String phone = phoneEdit.getText().toString().trim();
        // The number must be 11 digits, a 1 followed by a digit from 3 to 9. For example,
        // "13812345678" passes and "12812345678" is refused before anything is sent.
        if (!phone.matches("1[3-9]\\d{9}")) {
            showToast(getString(R.string.bind_phone_wrong));
            return;
        }
        // without a code the server sends one by SMS
        String code = v.getId() == R.id.bind_confirm_btn ? codeEdit.getText().toString().trim() : "";
        // Only the confirm button needs a code; the get-code button goes on with an empty one.
        if (v.getId() == R.id.bind_confirm_btn && StringUtils.isEmpty(code)) {
            showToast(getString(R.string.bind_code_hint));
            return;
        }
        // Each new request overwrites requestId, so a reply to an earlier request that is still in
        // flight is then ignored.
        requestId = service.bindPhoneNum(hashCode(), AllOnlineApp.sToken.access_token, account, phone, code);
    }

    @Override
    public void callback(int id, Result result) {
        if (id != requestId) {
            return;
        }
        // Cleared before handling, so a second delivery with the same id is dropped.
        requestId = -1;
        if (result.success) {
            Toast.makeText(this, R.string.bind_phone_ok, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            showToast(result.errorMessage);
        }
    }
}
