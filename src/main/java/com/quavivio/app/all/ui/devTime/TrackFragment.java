/*
 * Interval editor in the DevTimeFragment flow. newInstance stores the mode, the device and
 * settingType 1; initViews and initData fill the bound views; getInputValue and canSubmit supply
 * and check the value. The allowed range is the DevMode's bounds where they are positive,
 * otherwise defaults chosen by is4G01Serial.
 */
package com.quavivio.app.all.ui.devTime;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;

import com.quavivio.app.all.R;
import com.quavivio.app.all.model.bean.DevMode;
import com.quavivio.app.all.model.bean.DeviceInfo;
import com.quavivio.app.all.widget.MyActionbar;

/**
 * Editor for tracking mode (mode 1): the interval between two positions, in minutes (seconds on
 * 4G01 devices), within the device's bounds.
 */
public class TrackFragment extends DevTimeFragment {
    @BindView(R.id.topbar)
    MyActionbar topbar;
    @BindView(R.id.track_interval)
    EditText interval;
    @BindView(R.id.track_interval_hint)
    TextView intervalHint;
    private int minInterval;
    private int maxInterval;

    public static TrackFragment newInstance(DevMode devMode, DeviceInfo deviceInfo) {
        TrackFragment fragment = new TrackFragment();
        fragment.devMode = devMode;
        fragment.deviceInfo = deviceInfo;
        fragment.settingType = 1;
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_track;
    }

    @Override
    protected void initViews() {
        topbar.setTitle(R.string.title_mode_track);
        topbar.setLeftImageResource(R.drawable.btn_back);
        topbar.setLeftImageClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack(R.string.title_mode_track);
            }
        });
    }

    @Override
    protected void initData() {
        boolean seconds = deviceInfo != null && deviceInfo.is4G01Serial();
        // Example: a 4G01 device whose mode has min 0 and max 0 gets 10 to 7200, and any other
        // device gets 1 to 120; a positive server value always wins.
        minInterval = devMode != null && devMode.min_interval > 0 ? devMode.min_interval : seconds ? 10 : 1;
        maxInterval = devMode != null && devMode.max_interval > 0 ? devMode.max_interval : seconds ? 7200 : 120;
        // The field is prefilled only when the current mode is mode 1, so another mode's content
        // is never shown as an interval.
        if (devMode != null && devMode.mode == 1 && devMode.content != null) {
            interval.setText(devMode.content);
        }
        intervalHint.setText(getString(R.string.track_interval_hint, minInterval,
                maxInterval));
    }

    @Override
    protected String getInputValue() {
        return interval.getText().toString().trim();
    }

    @Override
    protected boolean canSubmit() {
        try {
            int value = Integer.parseInt(getInputValue());
            // Both bounds are inclusive; empty text, non-numeric text and out-of-range numbers all
            // fall through to the same toast.
            if (value >= minInterval && value <= maxInterval) {
                return true;
            }
        } catch (NumberFormatException e) {
            // not a number
        }
        showToast(getString(R.string.track_interval_hint, minInterval, maxInterval));
        return false;
    }
}
