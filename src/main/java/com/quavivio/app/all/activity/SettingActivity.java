/*
 * Loads the current values from AppSettings and PrefsUtil into the widgets, and each widget's
 * listener writes its change back at once, with no save step. Parallel arrays of button ids and
 * values keep the map and refresh radio groups in step with the settings, so a button's index is
 * its value. The pattern lock box does not change the setting itself: a tap opens
 * SetPatternPasswordActivity with the box's new state, and onActivityResult reloads the box from
 * the stored preference.
 */
package com.quavivio.app.all.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.quavivio.app.all.R;
import com.quavivio.app.framework.util.PrefsUtil;
import com.quavivio.app.newbusiness.ui.base.BaseActivityY;
import com.quavivio.app.util.AppSettings;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The app's settings: the map engine the monitor and map screens use (AppSettings' map type:
 * 1 AMap, 2 Tencent, 3 Google, else Baidu), the pattern lock, turned on or off through
 * SetPatternPasswordActivity, and the monitor's refresh interval, name labels and POI marks.
 */
public class SettingActivity extends BaseActivityY {
    private static final int REQUEST_PATTERN = 1;
    /**
     * Order matters: index i stands for map type i + 1, so Baidu's button at index 3 is type 4.
     */
    private static final int[] MAP_BUTTONS = {R.id.setting_map_amap, R.id.setting_map_tencent,
            R.id.setting_map_google, R.id.setting_map_baidu};

    private CheckBox patternLock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        findViewById(R.id.header_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        final AppSettings settings = AppSettings.getInstance(this);
        RadioGroup maps = (RadioGroup) findViewById(R.id.setting_map_group);
        int type = settings.getMapType();
        // Types 1 to 3 check their own button; any other stored value, e.g. 0 or 4, checks Baidu
        // at index 3.
        maps.check(MAP_BUTTONS[type >= 1 && type <= 3 ? type - 1 : 3]);
        // The listener is attached after the first check, so loading the stored value does not
        // write it back.
        maps.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                for (int i = 0; i < MAP_BUTTONS.length; i++) {
                    if (MAP_BUTTONS[i] == checkedId) {
                        // Picking Baidu stores 4, even if the value loaded was some other
                        // non-1-to-3 value such as 0.
                        settings.setMapType(i + 1);
                    }
                }
            }
        });
        initMonitorSettings(settings);
        patternLock = (CheckBox) findViewById(R.id.setting_pattern_lock);
        // Off when the preference has never been stored.
        patternLock.setChecked(PrefsUtil.getBoolean("pattern_lock_toggle", false));
        patternLock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingActivity.this, SetPatternPasswordActivity.class);
                // The tap has already toggled the box when onClick runs, so the lock screen
                // receives the requested state; the box is set again from the preference on
                // return.
                intent.putExtra("isChecked", patternLock.isChecked());
                startActivityForResult(intent, REQUEST_PATTERN);
            }
        });
    }

    /**
     * REFRESH_BUTTONS[i] pairs with REFRESH_SECONDS[i], so both arrays must keep the same length
     * and order.
     */
    private static final int[] REFRESH_BUTTONS = {R.id.setting_refresh_10, R.id.setting_refresh_15,
            R.id.setting_refresh_30, R.id.setting_refresh_60};
    private static final int[] REFRESH_SECONDS = {10, 15, 30, 60};

    /** The monitor's refresh interval, its name labels, and the POI marks with their keywords. */
    private void initMonitorSettings(final AppSettings settings) {
        RadioGroup refresh = (RadioGroup) findViewById(R.id.setting_refresh_group);
        for (int i = 0; i < REFRESH_SECONDS.length; i++) {
            // A stored interval not in the list checks no button.
            if (REFRESH_SECONDS[i] == settings.getRefreshInterval()) {
                refresh.check(REFRESH_BUTTONS[i]);
            }
        }
        refresh.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                for (int i = 0; i < REFRESH_BUTTONS.length; i++) {
                    if (REFRESH_BUTTONS[i] == checkedId) {
                        settings.setRefreshInterval(REFRESH_SECONDS[i]);
                    }
                }
            }
        });
        CheckBox labels = (CheckBox) findViewById(R.id.setting_labels);
        labels.setChecked(settings.isShowDeviceDetail());
        labels.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                settings.setShowDeviceDetail(checked);
            }
        });
        final CheckBox poi = (CheckBox) findViewById(R.id.setting_poi);
        final TextView keywords = (TextView) findViewById(R.id.setting_poi_keywords);
        // Working copy of the keywords in insertion order; the dialog edits it, and each change
        // saves the whole set.
        final Set<String> chosen = new LinkedHashSet<String>(settings.getPoiKeywords());
        poi.setChecked(settings.isPoiSearchEnabled());
        keywords.setText(getString(R.string.setting_poi_keywords, TextUtils.join("、", chosen)));
        poi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // Toggling changes only the enabled flag; the chosen keywords are passed along
                // unchanged.
                settings.setPoiSearch(checked, chosen);
            }
        });
        keywords.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String[] kinds = getResources().getStringArray(R.array.setting_poi_kinds);
                boolean[] checked = new boolean[kinds.length];
                for (int i = 0; i < kinds.length; i++) {
                    // Pre-checks the dialog's items from the working set; a keyword missing from
                    // the resource array stays in the set but is not listed.
                    checked[i] = chosen.contains(kinds[i]);
                }
                new AlertDialog.Builder(SettingActivity.this).setMultiChoiceItems(kinds, checked,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                if (isChecked) {
                                    chosen.add(kinds[which]);
                                } else {
                                    chosen.remove(kinds[which]);
                                }
                                // Each tick is saved and shown at once, so the OK button only
                                // closes the dialog.
                                settings.setPoiSearch(poi.isChecked(), chosen);
                                keywords.setText(getString(R.string.setting_poi_keywords, TextUtils.join("、", chosen)));
                            }
                        }).setPositiveButton(R.string.ok, null).show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not checked; the box always follows the stored flag.
        if (requestCode == REQUEST_PATTERN) {
            // The lock screen saved the new state; on back (99) it is unchanged.
            patternLock.setChecked(PrefsUtil.getBoolean("pattern_lock_toggle", false));
        }
    }
}
