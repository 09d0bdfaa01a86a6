/*
 * Checks a drawn pattern through LocusPassWordView and, on success, sends the user on according to
 * the come_from extra. Each finished pattern is cleared first and then either unlocks the screen
 * or lowers the tries count shown in the tip, and the back key never leaves the screen.
 */
package com.quavivio.app.all.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.quavivio.app.all.R;
import com.quavivio.app.all.patternlock.LocusPassWordView;
import com.quavivio.app.framework.util.PrefsUtil;
import com.quavivio.app.newbusiness.ui.base.BaseActivityY;

/**
 * Asks for the saved unlock pattern. From the start ("loading") the right pattern opens the tab
 * host; from a screen coming back to the front ("base") it returns to that screen.
 */
public class ShowPatternPswdActivity extends BaseActivityY {
    private LocusPassWordView patternView;
    private TextView tipText;
    /**
     * Counts down from 5 with each wrong pattern and is shown in the tip.
     */
    private int remainingTries = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_pattern_pswd);
        // Set up before unlock() writes the "sock" value.
        PrefsUtil.init(this);
        tipText = (TextView) findViewById(R.id.tiptx);
        patternView = (LocusPassWordView) findViewById(R.id.mLocusPassWordView);
        patternView.setPasswordMinLength(4);
        patternView.setOnCompleteListener(new LocusPassWordView.OnCompleteListener() {
            @Override
            public void onComplete(String password) {
                // Cleared before checking, so the next attempt starts from an empty grid whether
                // or not this one matched.
                patternView.clearPattern();
                if (patternView.verifyPassword(password)) {
                    unlock();
                } else {
                    remainingTries--;
                    tipText.setText(String.format(getString(R.string.input_times_try), remainingTries));
                }
            }
        });
    }

    private void unlock() {
        Intent in = getIntent();
        if ("loading".equals(in.getStringExtra("come_from"))) {
            Intent i = new Intent(this, TabActionActivity.class);
            // CLEAR_TOP removes any screens above an existing tab host in the task; the start-up
            // extras are passed on unchanged.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("fromBoot", in.getBooleanExtra("fromBoot", false));
            i.putExtra("start_program", in.getBooleanExtra("start_program", false));
            i.putExtra("extra_launch_from_notification", in.getBooleanExtra("extra_launch_from_notification", false));
            startActivity(i);
        } else {
            // The screen behind resumes next: it is not to ask for the pattern again.
            PrefsUtil.putInt("sock", 11100);
        }
        // Both paths close the lock screen; when coming from "base", this shows the screen behind
        // it again.
        finish();
    }

    @Override
    public void onBackPressed() {
        // The lock cannot be passed by going back: the app goes to the background instead.
        moveTaskToBack(true);
    }
}
