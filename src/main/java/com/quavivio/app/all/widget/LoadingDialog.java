/*
 * Shows a phone-binding form in a dialog and hands the input to a listener. The confirm button
 * passes the trimmed phone number and code to onBindConfirm. The tip text calls onBindTip.
 */
package com.quavivio.app.all.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.quavivio.app.all.R;

/**
 * Asks a QQ user for a phone number and its SMS code to bind the QQ account to.
 */
public class LoadingDialog extends Dialog implements View.OnClickListener {

    public interface OnBindListener {
        void onBindConfirm(String phone, String code);

        void onBindTip();
    }

    /**
     * onClick calls the listener without a null check, so the constructor needs a non-null
     * listener.
     */
    private final OnBindListener listener;
    private final EditText phoneEdit;
    private final EditText codeEdit;

    public LoadingDialog(Context context, int style, OnBindListener listener) {
        super(context, style);
        this.listener = listener;
        setContentView(R.layout.dialog_bind_phone);
        phoneEdit = (EditText) findViewById(R.id.bind_phone_et);
        codeEdit = (EditText) findViewById(R.id.bind_code_et);
        findViewById(R.id.bind_confirm_btn).setOnClickListener(this);
        findViewById(R.id.bind_tip_tv).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bind_confirm_btn) {
            // Values are only trimmed, so empty input still reaches the listener, which must check
            // it.
            listener.onBindConfirm(phoneEdit.getText().toString().trim(), codeEdit.getText().toString().trim());
        } else {
            // Only the confirm button and the tip view are registered, so any other click here
            // comes from the tip.
            listener.onBindTip();
        }
    }
}
