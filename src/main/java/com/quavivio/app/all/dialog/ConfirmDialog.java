/*
 * Wraps a Dialog whose two buttons first close it and then tell the listener which was pressed. A
 * separate dismiss listener reports every close, whatever caused it. The listener field is read at
 * click time, so it may be set or replaced after the dialog has been built, and it may be null.
 */
package com.quavivio.app.all.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.quavivio.app.all.R;

/** A question with a cancel and a confirm button; the listener hears which was pressed and the close. */
public class ConfirmDialog {
    public interface OnConfirmClickListener {
        void onDialogOkClick();

        void onDialogCancelClick();

        void onDialogDismiss();
    }

    private final Dialog dialog;
    private OnConfirmClickListener listener;

    public ConfirmDialog(Context context) {
        // The Dialog style resource sets the look, and the layout must hold the confirm_ok,
        // confirm_cancel and confirm_content ids that the setters look up.
        dialog = new Dialog(context, R.style.Dialog);
        dialog.setContentView(R.layout.dialog_confirm);
        dialog.findViewById(R.id.confirm_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is closed before the listener runs, so a listener that opens
                // something new does not find this dialog still on top.
                dialog.dismiss();
                if (listener != null) {
                    listener.onDialogOkClick();
                }
            }
        });
        dialog.findViewById(R.id.confirm_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onDialogCancelClick();
                }
            }
        });
        // Fires on any close, including the button presses and the back key, so onDialogDismiss
        // hears every close and comes in addition to the button callback.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (listener != null) {
                    listener.onDialogDismiss();
                }
            }
        });
    }

    public void setContentText(String text) {
        ((TextView) dialog.findViewById(R.id.confirm_content)).setText(text);
    }

    public void setCancelText(int resId) {
        ((TextView) dialog.findViewById(R.id.confirm_cancel)).setText(resId);
    }

    public void setConfirmText(int resId) {
        ((TextView) dialog.findViewById(R.id.confirm_ok)).setText(resId);
    }

    /**
     * Only one listener is held; a second call replaces the first.
     */
    public void setOnConfirmClickListener(OnConfirmClickListener listener) {
        this.listener = listener;
    }

    /** The confirm button's click only (the dialog stays open until the listener closes it). */
    public void setOnConfirmClickListener(View.OnClickListener onConfirm) {
        // This replaces the built-in confirm handler, so onDialogOkClick of an
        // OnConfirmClickListener is no longer called for that button.
        dialog.findViewById(R.id.confirm_ok).setOnClickListener(onConfirm);
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
