/*
 * Runs one dialog through phases: show() puts it in a loading state with text and buttons hidden,
 * a setMessage overload then fills one to three text lines, and one of the show...Buttons methods
 * picks which of the two buttons appear and what each does. Each button carries its action code as
 * a view tag, which onClick reads to call the matching listener method. Only in the two-line link
 * form do the first two lines react to taps, calling the new-user callback or starting a
 * password-reset request for the account typed into the owning activity.
 */
package com.quavivio.app.all.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.quavivio.app.all.R;
import com.quavivio.app.all.service.ActivityService;

/**
 * The sign-in screen's dialog. Shown, it says that the login is running; setMessage turns it into a
 * message with up to three lines, and the show...Buttons methods choose its buttons.
 * With two lines (the "new user / forgot password" prompt) the lines are links: the first opens the
 * new-user guide, the second asks the server whether the password of the account typed on the
 * screen can be reset (apiCode 1032, answered to the screen).
 */
public class PromptDialog extends Dialog implements View.OnClickListener {

    public interface OnActionListener {
        void onCloseClick();

        void onModifyPasswordClick();

        void onSkipModifyPasswordClick();

        void onNewUserClick();

        void onOpenGpsClick();

        void onCancelClick();
    }

    /**
     * Action codes stored as button tags; CLOSE is also the fallback for any other tag.
     */
    private static final int CLOSE = 0, MODIFY = 1, SKIP = 2, GPS = 3, CANCEL = 4;

    private final Context owner;
    private final OnActionListener listener;
    private final View loadingView;
    private final TextView[] lines;
    private final Button leftButton;
    private final Button rightButton;
    /**
     * True only after the two-line setMessage; every other message and show() clear it, so taps on
     * lines of a plain message do nothing.
     */
    private boolean linksShown;

    public PromptDialog(Context context, int style, OnActionListener listener) {
        super(context, style);
        this.owner = context;
        this.listener = listener;
        setContentView(R.layout.dialog_prompt);
        loadingView = findViewById(R.id.prompt_loading);
        lines = new TextView[]{(TextView) findViewById(R.id.prompt_line1), (TextView) findViewById(R.id.prompt_line2),
                (TextView) findViewById(R.id.prompt_line3)};
        leftButton = (Button) findViewById(R.id.prompt_left_btn);
        rightButton = (Button) findViewById(R.id.prompt_right_btn);
        // Only the first two lines get taps; the third is never a link.
        lines[0].setOnClickListener(this);
        lines[1].setOnClickListener(this);
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
    }

    /** Shows the dialog as "logging in", until a message is set. */
    @Override
    public void show() {
        loadingView.setVisibility(View.VISIBLE);
        for (TextView line : lines) {
            line.setVisibility(View.GONE);
        }
        leftButton.setVisibility(View.GONE);
        rightButton.setVisibility(View.GONE);
        linksShown = false;
        // The reset runs before super.show() so the dialog never appears with the previous message
        // or buttons.
        super.show();
    }

    public void setMessage(String message) {
        showLines(message);
    }

    /** The new-user guide and forgot-password links. */
    public void setMessage(String newUser, String forgotPassword) {
        showLines(newUser, forgotPassword);
        // Must come after showLines, which resets the flag to false.
        linksShown = true;
        for (int i = 0; i < 2; i++) {
            lines[i].setTextColor(getContext().getResources().getColor(R.color.link_text));
        }
    }

    public void setMessage(String line1, String line2, String line3) {
        showLines(line1, line2, line3);
    }

    private void showLines(String... texts) {
        loadingView.setVisibility(View.GONE);
        // Every message starts as plain text in the primary colour; the link form recolours
        // afterwards.
        linksShown = false;
        for (int i = 0; i < lines.length; i++) {
            lines[i].setTextColor(getContext().getResources().getColor(R.color.text_primary));
            lines[i].setVisibility(i < texts.length ? View.VISIBLE : View.GONE);
            lines[i].setText(i < texts.length ? texts[i] : "");
        }
    }

    public void showConfirmButton() {
        buttons(null, 0, R.string.ok, CLOSE);
    }

    public void showGpsButtons() {
        buttons(R.string.cancel, CANCEL, R.string.open_gps, GPS);
    }

    public void showModifyPasswordButtons() {
        buttons(R.string.skip_modify_password, SKIP, R.string.modify_password, MODIFY);
    }

    private void buttons(Integer left, int leftAction, int right, int rightAction) {
        // A null left label hides that button, as for the single OK button; its tag keeps whatever
        // an earlier call set.
        leftButton.setVisibility(left == null ? View.GONE : View.VISIBLE);
        if (left != null) {
            leftButton.setText(left);
            leftButton.setTag(leftAction);
        }
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setText(right);
        rightButton.setTag(rightAction);
    }

    @Override
    public void onClick(View v) {
        if (v == lines[0]) {
            if (linksShown) {
                listener.onNewUserClick();
            }
        } else if (v == lines[1]) {
            if (linksShown) {
                askPasswordReset();
            }
        } else {
            // Reached only for the two buttons, whose tags are set by buttons(); the two link
            // lines are handled above.
            switch ((Integer) v.getTag()) {
                case MODIFY:
                    listener.onModifyPasswordClick();
                    break;
                case SKIP:
                    listener.onSkipModifyPasswordClick();
                    break;
                case GPS:
                    listener.onOpenGpsClick();
                    break;
                case CANCEL:
                    listener.onCancelClick();
                    break;
                default:
                    listener.onCloseClick();
                    break;
            }
        }
    }

    private void askPasswordReset() {
        // The account comes from the et_account field of the activity the dialog was built with; a
        // non-activity owner or a missing field gives an empty account and only the toast.
        View input = owner instanceof Activity ? ((Activity) owner).findViewById(R.id.et_account) : null;
        String account = input instanceof TextView ? ((TextView) input).getText().toString().trim() : "";
        if (TextUtils.isEmpty(account)) {
            Toast.makeText(owner, R.string.account_not_null, Toast.LENGTH_SHORT).show();
            return;
        }
        // The dialog closes before the request, and the dialog's hashCode goes as the request's
        // first argument.
        dismiss();
        ActivityService.getInstance(owner).forgetPassword(hashCode(), account);
    }
}
