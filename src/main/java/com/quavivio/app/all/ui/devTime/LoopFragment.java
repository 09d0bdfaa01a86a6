/*
 * Edits a loop positioning schedule: a start and end time picked in ChooseDateActivity and an
 * interval in minutes typed by the user. initData reads an existing schedule from content as
 * "locMode|start|interval|end" when the mode is 3 with sub_mode 0; otherwise it fills in defaults.
 * canSubmit checks the values, and getInputValue writes them back in the same pipe-separated
 * order, URL-encoded. The picker result can also change locMode, which is passed back to the
 * picker on the next pick.
 */
package com.quavivio.app.all.ui.devTime;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;

import com.quavivio.app.all.R;
import com.quavivio.app.all.model.bean.DevMode;
import com.quavivio.app.all.widget.MyActionbar;
import com.quavivio.app.framework.util.TimeUtil;

import java.net.URLEncoder;
import java.util.Calendar;

public class LoopFragment extends DevTimeFragment {
    public static LoopFragment newInstance(DevMode devMode) {
        LoopFragment fragment = new LoopFragment();
        fragment.devMode = devMode;
        // The setting type is fixed at 3 for this fragment.
        fragment.settingType = 3;
        return fragment;
    }

    @BindView(R.id.topbar)
    MyActionbar topbar;
    @BindView(R.id.sDate)
    TextView start;
    @BindView(R.id.eDate)
    TextView end;
    @BindView(R.id.time)
    EditText span;
    @BindView(R.id.maxIntervalHint)
    TextView maxIntervalHint;

    /**
     * The request codes also choose, in handleDateResult, which field the picked date fills.
     */
    private final int REQUEST_START = 0;
    private final int REQUEST_END = 1;

    /**
     * Start and end are epoch seconds; 0 means not yet picked, which canSubmit rejects.
     */
    private long startTime;
    private long endTime;
    private int interval;
    private int minInterval;
    /**
     * Interval bounds in minutes; the watcher enforces the upper one while typing and canSubmit
     * enforces the lower one.
     */
    int maxInterval;
    private int locMode;
    /**
     * Result extra that holds the picked Calendar.
     */
    public static final String DATE_KEY = "new_date";

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_loop;
    }

    @Override
    protected void initViews() {
        topbar.setTitle(R.string.title_mode_loop);
        topbar.setLeftImageResource(R.drawable.btn_back);
        topbar.setLeftImageClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack(R.string.title_mode_loop);
            }
        });
        topbar.setLeftText(R.string.senior);
        topbar.setLeftTextCLickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack(R.string.title_mode_loop);
            }
        });

        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseDate(REQUEST_START);
            }
        });
        end.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseDate(REQUEST_END);
            }
        });
        span.addTextChangedListener(spanWatcher);
    }

    @Override
    protected void initData() {
        if (isTimeMode()) {
            String contents = devMode.content;
            String[] params = contents.split("\\|");
            // With fewer than four fields, everything stays at the Java default of 0, so the hint
            // shows 0 for both bounds. For example, "1|3600|30|7200" gives locMode 1, a 30 minute
            // interval and a one-hour window.
            if (params.length >= 4) {
                locMode = Integer.parseInt(params[0]);
                startTime = Long.parseLong(params[1]);
                interval = Integer.parseInt(params[2]);
                endTime = Long.parseLong(params[3]);
                maxInterval = devMode.max_interval;
                minInterval = devMode.min_interval;

                start.setText(TimeUtil.formatDateTime(startTime * 1000));
                String interval = String.valueOf(this.interval);
                span.setText(interval);
                // Puts the cursor after the loaded digits.
                span.setSelection(interval.length());
                end.setText(TimeUtil.formatDateTime(endTime * 1000));
            }
        } else {
            // Start and end stay 0, so both dates must be picked before submitting. 7 * 24 * 60 =
            // 10080 minutes, which is one week.
            this.locMode = 1;
            this.startTime = 0;
            this.interval = 100;
            this.endTime = 0;
            this.maxInterval = 7 * 24 * 60;
            this.minInterval = 5;
        }
        // The format arguments go maximum first, then minimum.
        maxIntervalHint.setText(getString(R.string.max_interval_hint, maxInterval, minInterval));
    }

    private void chooseDate(int target) {
        Intent intent = new Intent(getContext(), ChooseDateActivity.class);
        intent.putExtra("loc_mode", locMode);
        startActivityForResult(intent, target);
    }

    private boolean isTimeMode() {
        if (devMode != null && devMode.mode == 3 && devMode.sub_mode == 0)
            return true;

        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_START:
                if (resultCode == Activity.RESULT_OK) {
                    handleDateResult(requestCode, data);
                }
                break;
            case REQUEST_END:
                if (resultCode == Activity.RESULT_OK) {
                    handleDateResult(requestCode, data);
                }
                break;
            default:
                break;
        }
    }

    private void handleDateResult(int reqCode, Intent data) {
        if (data == null || data.getExtras() == null)
            return;
        // Epoch seconds are taken by dividing milliseconds by 1000, which drops the sub-second
        // part.
        Calendar calendar = (Calendar) data.getExtras().getSerializable(DATE_KEY);
        String result = TimeUtil.formatDateTime(calendar.getTimeInMillis());
        if (reqCode == REQUEST_START) {
            startTime = calendar.getTimeInMillis() / 1000;
            start.setText(result);
        } else if (reqCode == REQUEST_END) {
            endTime = calendar.getTimeInMillis() / 1000;
            end.setText(result);
        }
        if (data.hasExtra("loc_mode")) {
            // locMode changes only when the picker returns it; the default of 1 is not used when
            // the extra is absent.
            this.locMode = data.getIntExtra("loc_mode", 1);
        }
    }

    @Override
    protected boolean canSubmit() {
        String spanStr = span.getText().toString().trim();
        // Checks run in this order: missing values, then ordering, then the minimum, then whether
        // the window is long enough.
        if (startTime == 0 || endTime == 0 || spanStr.length() == 0) {
            showInvalidTimeTip();
            return false;
        }
        if (startTime >= endTime) {
            showToast(getString(R.string.end_more_than_start_error));
            return false;
        }
        int spanInt = Integer.parseInt(spanStr);
        if (spanInt < minInterval) {
            showToast(getString(R.string.min_interval_hint, minInterval));
            return false;
        }
        // The interval (minutes) must fit inside the window, whose seconds difference is divided
        // by 60 before the comparison.
        if ((endTime - startTime) / 60 < spanInt) {
            // Reached, for example, when a 3600 s window (60 minutes) has a span of 90; a span of
            // 60 passes.
            showToast(getString(R.string.spantime_less_than_alive_time));
            return false;
        }
        return true;
    }

    @Override
    protected String getInputValue() {
        StringBuilder builder = new StringBuilder();
        builder.append(locMode).append("|");
        builder.append(startTime).append("|");
        // The text is read again here rather than using the interval field, which only initData
        // sets.
        builder.append(span.getText().toString().trim()).append("|");
        builder.append(endTime);
        // The one-argument URLEncoder.encode uses the platform default charset, and each "|"
        // becomes "%7C".
        return URLEncoder.encode(builder.toString());
    }

    /**
     * Clamps typed values above maxInterval, e.g. typing 20000 with a maximum of 10080 becomes
     * 10080. The setText call runs the watcher again, but the new value no longer exceeds the
     * maximum, so it stops there.
     */
    private TextWatcher spanWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // An empty field is left alone; canSubmit reports it later.
            if (s == null || s.length() == 0) {
                return;
            }
            try {
                if (maxInterval < Integer.parseInt(s.toString())) {
                    span.setText(String.valueOf(maxInterval));
                }
            } catch (NumberFormatException e) {
                // 非数字输入时不做上限处理
            }
        }
    };
}
