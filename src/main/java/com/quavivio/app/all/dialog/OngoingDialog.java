/*
 * Shows a title-less dialog that closes itself 30 seconds (30 * 1000 ms) after its content view is
 * first inflated, and tells an optional listener about closes it drives. displayWithListener
 * creates the fragment, stores the listener and shows it with the class name as its tag. hideFrom
 * looks up that same tag to remove it. The delayed dismissRunnable is posted from onCreateView,
 * does nothing once isActive is false, and is cancelled in onDismiss. The listener gets byUser
 * true when the back key is released and false when the timer fires.
 */
package com.quavivio.app.all.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.quavivio.app.all.R;

public class OngoingDialog extends DialogFragment {
    /**
     * Inflated once and reused on later onCreateView calls, so the timer is posted only for the
     * first inflation.
     */
    private View contentView;
    private Handler handler = new Handler();
    private static final long DISMISS_DELAY_MS = 30 * 1000;
    /**
     * Set only by displayWithListener, so a fragment built any other way, including one the system
     * recreates, has none.
     */
    private OngoingDialogListener listener;

    public static OngoingDialog newInstance() {
        OngoingDialog dialog = new OngoingDialog();
        dialog.setStyle(STYLE_NO_TITLE, 0);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle
            savedInstanceState) {
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.dialog_ongoing_layout, container, false);
            handler.postDelayed(dismissRunnable, DISMISS_DELAY_MS);
        }
        // A reused view may still belong to the previous container. It must be detached before it
        // is returned, or adding it again throws.
        ViewGroup parent = (ViewGroup) contentView.getParent();
        if (parent != null) {
            parent.removeView(contentView);
        }
        return contentView;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.dialog_style);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (listener != null) {
                            listener.onOngoingDismiss(true, OngoingDialog.this);
                        }
                    }
                }
                // Returning false leaves the key unconsumed, so the dialog's normal back handling
                // still closes it after the listener is told.
                return false;
            }
        });
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();

        Dialog dialog = getDialog();
        WindowManager.LayoutParams layout = dialog.getWindow().getAttributes();
        int width = getResources().getDimensionPixelSize(R.dimen.ongoing_dlg_width);
        int height = getResources().getDimensionPixelSize(R.dimen.ongoing_dlg_height);
        layout.width = width;
        layout.height = height;
        dialog.getWindow().setAttributes(layout);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Cancels a pending timeout, so a dialog that already closed by back key or outside touch
        // does not run the timer later.
        handler.removeCallbacks(dismissRunnable);
    }

    // Closes the dialog automatically once the delay has passed
    private Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            // Skips both the callback and dismiss once the fragment is no longer added or is
            // detached.
            if (isActive()) {
                if (listener != null) {
                    listener.onOngoingDismiss(false, OngoingDialog.this);
                }
                dismiss();
            }
        }
    };

    protected boolean isActive() {
        return isAdded() && !isDetached();
    }

    public interface OngoingDialogListener {
        void onOngoingDismiss(boolean byUser, DialogFragment dialogFragment);
    }

    public static void displayWithListener(FragmentManager manager, OngoingDialogListener listener) {
        OngoingDialog dialog = OngoingDialog.newInstance();
        dialog.listener = listener;
        dialog.show(manager, OngoingDialog.class.getName());
    }

    public static void hideFrom(FragmentManager manager) {
        Fragment fragment = manager.findFragmentByTag(OngoingDialog.class.getName());
        // commitAllowingStateLoss lets the removal go through even after the activity's state has
        // been saved.
        if (fragment != null && fragment.isAdded() && !fragment.isDetached()) {
            manager.beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }
}
