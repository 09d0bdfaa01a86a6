/*
 * Shows a dialog with no title bar that collects a texted verification code. The screen fills in
 * the hint, sets the resend button's text and enabled state, and listens for resend clicks and
 * submitted codes. Submit passes the trimmed input on only when it is six characters long and a
 * listener is set; otherwise the click does nothing. The dialog stays open in either case.
 */
package com.quavivio.app.all.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.quavivio.app.all.R;

/**
 * Asks for the SMS code sent to a phone: the phone's hint, the code, a resend button (with the
 * countdown the screen sets) and submit, which hands a 6-digit code to the SmsCodeListener.
 */
public class SmsCodeDialog {

    public interface SmsCodeListener {
        void onSubmit(String smsCode);
    }

    private final Dialog dialog;
    private final TextView hintView;
    private final EditText codeInput;
    private final TextView resendButton;
    private SmsCodeListener smsCodeListener;

    public SmsCodeDialog(Context context) {
        dialog = new Dialog(context);
        // The no-title feature has to be requested before setContentView, or the window rejects
        // the request.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_sms_code);
        hintView = (TextView) dialog.findViewById(R.id.dialog_sms_hint);
        codeInput = (EditText) dialog.findViewById(R.id.dialog_sms_code);
        resendButton = (TextView) dialog.findViewById(R.id.dialog_resend);
        dialog.findViewById(R.id.dialog_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so a code typed with a trailing space still counts as six characters;
                // only the length is checked here, not whether every character is a digit.
                String code = codeInput.getText().toString().trim();
                if (code.length() == 6 && smsCodeListener != null) {
                    smsCodeListener.onSubmit(code);
                }
            }
        });
    }

    public void setOnResendListener(View.OnClickListener listener) {
        resendButton.setOnClickListener(listener);
    }

    public void setSmsCodeListener(SmsCodeListener listener) {
        smsCodeListener = listener;
    }

    /** hint: the text that says where the code went; phone: that phone. */
    public void setPhoneInfo(String hint, String phone) {
        hintView.setText(hint);
    }

    public void setResendButton(String text, boolean enabled) {
        resendButton.setText(text);
        resendButton.setEnabled(enabled);
    }

    public void clearInput() {
        codeInput.setText("");
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        // Dismisses only while showing, so calling this again, or before show, does nothing.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
