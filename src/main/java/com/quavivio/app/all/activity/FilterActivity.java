/*
 * Routes a tap on a notification to a screen. If the gnps_msg extra is empty or equals same_msg,
 * it opens AlarmListActivity with FILTER set to user. Otherwise it parses gnps_msg as JSON. A type
 * 1 message with an alarm string of at least seven comma-separated fields becomes an Alarm passed
 * to the alarm-location screen chosen by the map type setting. Every other outcome, including
 * parse errors, ends at the alarm list. The activity always finishes itself and shows no UI of its
 * own.
 */
package com.quavivio.app.all.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.bean.Alarm;
import com.quavivio.app.util.AppSettings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通知栏点击后，打开指定页面
 */
public class FilterActivity extends Activity {
    private final String tag = "FilterActivity";

    LocalBroadcastManager localBroadcastManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the app-wide AllOnlineApp.isShowNotification flag to true before any routing.
        AllOnlineApp.isShowNotification = true;
        localBroadcastManager = LocalBroadcastManager.getInstance(FilterActivity.this);

        String gnpsMsg = this.getIntent().getStringExtra("gnps_msg");
        String sameMsg = this.getIntent().getStringExtra("same_msg");
        Intent intent = new Intent();
        // Example: gnps_msg "{...}" with same_msg equal to it opens the list. A missing gnps_msg
        // does the same, and the check also keeps the JSON parsing below from getting null.
        if (TextUtils.isEmpty(gnpsMsg) || (!TextUtils.isEmpty(sameMsg) && gnpsMsg.equals(sameMsg))) {
            intent.putExtra("FILTER", "user");
            intent.setClass(FilterActivity.this, AlarmListActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
            return;
        }
        // Map type 3, 1 and 2 select the G, AMap and T location screens. Any other value,
        // including 0, selects the B screen.
        int mapSrc = com.quavivio.app.util.AppSettings.getInstance(FilterActivity.this).getMapType();
        if(mapSrc == 3){
            intent.setClass(FilterActivity.this, GAlarmLocationActivity.class);
        }else if(mapSrc == 1){
            intent.setClass(FilterActivity.this, AMapAlarmLocationActivity.class);
        }else if(mapSrc == 2){
            intent.setClass(FilterActivity.this, TAlarmLocationActivity.class);
        }else{
            intent.setClass(FilterActivity.this, BAlarmLocationActivity.class);
        }
        try {
            JSONObject singleMsgJobj = new JSONObject(gnpsMsg);
            if (singleMsgJobj != null) {
                // getJSONObject throws JSONException when extras is absent, so that case goes to
                // the catch below.
                JSONObject extrasObj = singleMsgJobj.getJSONObject("extras");
                if (extrasObj != null) {
                    if (extrasObj.has("type")) {
                        // optInt turns both 1 and "1" into 1. A missing or non-numeric type
                        // becomes 0 and falls through to the list.
                        String msgType = extrasObj.optInt("type") + "";
                        if (msgType.equals("1") && extrasObj.has("alarm")) {
                            String alarmStr = extrasObj.optString("alarm");
                            if (!TextUtils.isEmpty(alarmStr)) {
                                // Field layout: 0 device name, 1 alarm type, 2 time, 3 and 4
                                // latitude and longitude for map types other than 0, 5 and 6 for
                                // map type 0, 7 optional speed, 9 optional IMEI. Example: 8 fields
                                // give a parsed speed and an empty IMEI.
                                String[] alarms = alarmStr.split(",");
                                if (alarms.length >= 7) {
                                    Alarm alarm = new Alarm();
                                    alarm.dev_name = alarms[0];
                                    alarm.alarm_type = alarms[1];
                                    // A non-numeric field here throws NumberFormatException, which
                                    // the handler below catches.
                                    alarm.alarm_time = Long.parseLong(alarms[2]);
                                    if (alarms.length >= 8) {
                                        alarm.speed = Integer.parseInt(alarms[7]);
                                    } else {
                                        alarm.speed = 0;
                                    }

                                    if (alarms.length >= 10) {
                                        alarm.imei = alarms[9];
                                    } else {
                                        alarm.imei = "";
                                    }

                                    // This reads the map type again, so map type 0 uses fields 5
                                    // and 6 while the B screen was chosen above.
                                    if (AppSettings.getInstance(FilterActivity.this).getMapType() == 0) {
                                        alarm.lat = Double.parseDouble(alarms[5]);
                                        alarm.lng = Double.parseDouble(alarms[6]);
                                    } else {
                                        alarm.lat = Double.parseDouble(alarms[3]);
                                        alarm.lng = Double.parseDouble(alarms[4]);
                                    }
                                    intent.putExtra("ALARM", alarm);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    startActivity(intent);
                                    finish();
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // finish() does not stop this method. Execution continues below, so a malformed
            // message still opens the alarm list.
            e.printStackTrace();
            finish();
        } catch (NumberFormatException e) {
            e.printStackTrace();
            finish();
        }
        // Reached when the type is not 1, the alarm is missing or empty, there are fewer than
        // seven fields, or parsing failed. setClass overwrites the location screen chosen earlier.
        intent.putExtra("FILTER", "user");
        intent.setClass(FilterActivity.this, AlarmListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only drops the reference. No receivers are registered here, so there is nothing to
        // unregister.
        if (localBroadcastManager != null) {
            localBroadcastManager = null;
        }
    }

}
