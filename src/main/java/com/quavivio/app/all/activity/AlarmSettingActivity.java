/*
 * Loads the push setting from JSON in private preferences, builds the defaults on first use, and
 * adds check boxes for the master switch, sound, vibration and each alarm type. Every check change
 * updates the in-memory setting and writes the whole object back at once, so there is no save
 * button. The static load and notifies methods let other code decide whether an alarm type
 * notifies, using the same stored JSON.
 */
package com.quavivio.app.all.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.quavivio.app.all.R;
import com.quavivio.app.all.bean.PushSetting;
import com.quavivio.app.util.AlarmFormatter;

/**
 * Which pushed alarms notify: all of them or none, each type (the types without an icon of their
 * own together as "other"), with or without vibration, and whether the alarm is read aloud. The
 * choice is kept in the "alarm_setting" preferences, where the push receiver reads it.
 */
public class AlarmSettingActivity extends BaseCommunityActivity implements CompoundButton.OnCheckedChangeListener {
    private static final String PREFS = "alarm_setting";
    private static final String KEY = "push_setting";

    private PushSetting setting;
    private CheckBox pushBox;
    private CheckBox soundBox;
    private CheckBox shakeBox;

    @Override
    protected int cancelToast() {
        return R.layout.activity_alarm_setting;
    }

    @Override
    protected void onViewsBound() {
        super.onViewsBound();
        titleView.setText(R.string.alarm_setting_title);
        setting = load(this);
        pushBox = box(R.id.alarm_setting_push, setting.push);
        soundBox = box(R.id.alarm_setting_sound, setting.sound);
        shakeBox = box(R.id.alarm_setting_shake, setting.shake);
        LinearLayout types = (LinearLayout) findViewById(R.id.alarm_setting_types);
        // Each stored type gets a check box made in code; its tag carries the AlarmType it edits,
        // which onCheckedChanged relies on.
        for (PushSetting.AlarmType type : setting.list) {
            CheckBox b = new CheckBox(this);
            b.setText(type.name);
            b.setTag(type);
            b.setChecked(type.push);
            b.setOnCheckedChangeListener(this);
            types.addView(b);
        }
        // The type list is visible only while the master switch is on.
        showTypes();
    }

    private CheckBox box(int id, boolean checked) {
        CheckBox b = (CheckBox) findViewById(id);
        b.setChecked(checked);
        b.setOnCheckedChangeListener(this);
        return b;
    }

    private void showTypes() {
        findViewById(R.id.alarm_setting_types).setVisibility(setting.push ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        // Any box other than the three fixed ones is a type box, so its tag must be a
        // PushSetting.AlarmType.
        if (button == pushBox) {
            setting.push = checked;
            showTypes();
        } else if (button == soundBox) {
            setting.sound = checked;
        } else if (button == shakeBox) {
            setting.shake = checked;
        } else {
            ((PushSetting.AlarmType) button.getTag()).push = checked;
        }
        // apply updates the preferences in memory at once and writes to disk in the background, so
        // the next load already sees the change.
        prefs(this).edit().putString(KEY, new Gson().toJson(setting)).apply();
    }

    /** The saved setting; at first every type notifies, with vibration and without reading aloud. */
    public static PushSetting load(Context context) {
        String json = prefs(context).getString(KEY, null);
        if (json != null) {
            // A stored setting is used as it is; its type list is not rebuilt from AlarmFormatter.
            return new Gson().fromJson(json, PushSetting.class);
        }
        PushSetting s = new PushSetting();
        s.push = true;
        s.shake = true;
        // One enabled entry per standard type, followed by a single "other" entry; sound stays at
        // the PushSetting default.
        for (int id : AlarmFormatter.standardTypes()) {
            s.list.add(type(context, id));
        }
        s.list.add(type(context, AlarmFormatter.TYPE_OTHER));
        return s;
    }

    /** Whether a pushed alarm of the type is to be shown. */
    public static boolean notifies(Context context, int typeId) {
        PushSetting s = load(context);
        // Non-standard ids map to TYPE_OTHER, so an unknown type follows the "other" entry's
        // switch.
        int id = AlarmFormatter.isStandardType(typeId) ? typeId : AlarmFormatter.TYPE_OTHER;
        for (PushSetting.AlarmType type : s.list) {
            if (type.id == id) {
                return s.push && type.push;
            }
        }
        // A type missing from the stored list follows the master switch alone.
        return s.push;
    }

    private static PushSetting.AlarmType type(Context context, int id) {
        PushSetting.AlarmType t = new PushSetting.AlarmType();
        t.id = id;
        t.name = context.getString(AlarmFormatter.getAlarmTypeName(id));
        t.push = true;
        return t;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
