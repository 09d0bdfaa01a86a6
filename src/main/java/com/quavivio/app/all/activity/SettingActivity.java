package com.quavivio.app.all.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import com.quavivio.app.all.R;
import com.quavivio.app.framework.util.PrefsUtil;
import com.quavivio.app.newbusiness.ui.base.BaseActivityY;
import com.quavivio.app.util.AppSettings;

/**
 * The app's settings: the map engine the monitor and map screens use (AppSettings' map type:
 * 1 AMap, 2 Tencent, 3 Google, else Baidu) and the pattern lock, turned on or off through
 * SetPatternPasswordActivity.
 */
public class SettingActivity extends BaseActivityY {
    private static final int REQUEST_PATTERN = 1;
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
        maps.check(MAP_BUTTONS[type >= 1 && type <= 3 ? type - 1 : 3]);
        maps.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                for (int i = 0; i < MAP_BUTTONS.length; i++) {
                    if (MAP_BUTTONS[i] == checkedId) {
                        settings.setMapType(i + 1);
                    }
                }
            }
        });
        patternLock = (CheckBox) findViewById(R.id.setting_pattern_lock);
        patternLock.setChecked(PrefsUtil.getBoolean("pattern_lock_toggle", false));
        patternLock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingActivity.this, SetPatternPasswordActivity.class);
                intent.putExtra("isChecked", patternLock.isChecked());
                startActivityForResult(intent, REQUEST_PATTERN);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PATTERN) {
            // The lock screen saved the new state; on back (99) it is unchanged.
            patternLock.setChecked(PrefsUtil.getBoolean("pattern_lock_toggle", false));
        }
    }
}
