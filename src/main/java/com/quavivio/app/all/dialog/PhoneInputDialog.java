/*
 * Wraps a title-less Dialog with a phone field. Cancel only closes it. Confirm checks the trimmed
 * text and either shows a toast and stays open or closes and calls the confirm listener, which can
 * still read getPhone afterwards because the field keeps its text.
 */
package com.quavivio.app.all.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.quavivio.app.all.R;

/**
 * Asks for a new phone number. Confirm takes only an 11-digit number starting with 1: it then
 * closes and hands on to the confirm listener, which reads getPhone().
 */
public class PhoneInputDialog {
    private final Dialog dialog;
    private final EditText phoneInput;
    private View.OnClickListener onConfirm;

    public PhoneInputDialog(final Context context) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_phone_input);
        phoneInput = (EditText) dialog.findViewById(R.id.dialog_phone);
        dialog.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.dialog_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // String.matches needs the whole text to match: "1" followed by ten digits, as in
                // "10000000000", passes, while 10 or 12 digits or a leading 0 fail; spaces around
                // the number are trimmed first.
                if (!getPhone().matches("1\\d{10}")) {
                    Toast.makeText(context, R.string.bindphone_phone_invalid, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The confirm listener is called with the confirm button as its view, and only
                // after the dialog has closed.
                dialog.dismiss();
                if (onConfirm != null) {
                    onConfirm.onClick(v);
                }
            }
        });
    }

    public void setOnConfirmListener(View.OnClickListener listener) {
        onConfirm = listener;
    }

    public String getPhone() {
        return phoneInput.getText().toString().trim();
    }

    public void show() {
        dialog.show();
    }
}
