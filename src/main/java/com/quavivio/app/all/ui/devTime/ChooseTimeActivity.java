/*
 * Returns a picked time, and optionally a location mode, as an activity result. onCreate seeds a
 * 24-hour TimePicker with the current time and shows the mode radio group only when the caller
 * asks, preselecting it from "loc_mode". The action bar's right text calls done, which packs the
 * picks and finishes.
 */
package com.quavivio.app.all.ui.devTime;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TimePicker;

import com.quavivio.app.all.R;
import com.quavivio.app.all.ui.base.BaseActivity;
import com.quavivio.app.all.widget.MyActionbar;

import java.util.Calendar;

/**
 * Picks the hour and minute of a chosen day and, when "show_loc_mode" asks for it, how the device
 * locates (loc_mode 1 GPS, 2 base stations). Returns "hour", "minute" and "loc_mode".
 */
public class ChooseTimeActivity extends BaseActivity {
    private TimePicker picker;
    private RadioGroup locModes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_time);
        MyActionbar actionbar = (MyActionbar) findViewById(R.id.choose_time_title);
        actionbar.initActionbar(true, R.string.choose_time_title, R.string.ok, 0);
        actionbar.setRightTextClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done();
            }
        });
        picker = (TimePicker) findViewById(R.id.choose_time_picker);
        picker.setIs24HourView(true);
        Calendar now = Calendar.getInstance();
        // TimePicker.setHour and setMinute exist from API level 23.
        picker.setHour(now.get(Calendar.HOUR_OF_DAY));
        picker.setMinute(now.get(Calendar.MINUTE));
        locModes = (RadioGroup) findViewById(R.id.choose_time_loc_mode);
        boolean showLocMode = getIntent().getBooleanExtra("show_loc_mode", false);
        locModes.setVisibility(showLocMode ? View.VISIBLE : View.GONE);
        // Any loc_mode other than 2, including a missing one (default 1), checks GPS.
        locModes.check(getIntent().getIntExtra("loc_mode", 1) == 2 ? R.id.choose_time_lbs : R.id.choose_time_gps);
    }

    private void done() {
        Intent data = new Intent();
        data.putExtra("hour", picker.getHour());
        data.putExtra("minute", picker.getMinute());
        // "loc_mode" is put only when the group was shown, so a caller that did not ask gets no
        // such extra.
        if (locModes.getVisibility() == View.VISIBLE) {
            // Any checked id other than the base-station button maps to 1.
            data.putExtra("loc_mode", locModes.getCheckedRadioButtonId() == R.id.choose_time_lbs ? 2 : 1);
        }
        setResult(RESULT_OK, data);
        finish();
    }
}
