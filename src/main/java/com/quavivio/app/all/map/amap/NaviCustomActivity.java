/*
 * Hosts AMap's navigation view, keeps seven display and rerouting options in fields, and starts
 * the shared AMapNavi engine on create and stops it on destroy. The view's setting button sends
 * the current options as extras to NaviSettingActivity. When they come back in an intent,
 * readSettings takes them and reapplies all of them to the view. The activity forwards its
 * lifecycle calls to the view.
 */
package com.quavivio.app.all.map.amap;

import android.content.Intent;
import android.os.Bundle;

import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviView;
import com.amap.api.navi.AMapNaviViewListener;
import com.amap.api.navi.AMapNaviViewOptions;
import com.quavivio.app.all.R;
import com.quavivio.app.newbusiness.ui.base.BaseActivityY;

/**
 * Guides along the route AMap's navigation engine has just planned (extra "isemulator": simulate
 * the drive). The view's setting button opens NaviSettingActivity with the present options; it
 * brings them back in a new intent.
 */
public class NaviCustomActivity extends BaseActivityY implements AMapNaviViewListener {
    private AMapNaviView naviView;
    /**
     * Defaults used until settings arrive: day mode, rerouting on deviation and on jams, traffic
     * and camera announcements on, screen kept bright, blue theme.
     */
    private boolean dayNightMode = false;
    private boolean deviationRecalc = true;
    private boolean jamRecalc = true;
    private boolean trafficBroadcast = true;
    private boolean cameraBroadcast = true;
    private boolean screenOn = true;
    private int theme = AMapNaviViewOptions.BLUE_COLOR_TOPIC;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navicustom);
        naviView = (AMapNaviView) findViewById(R.id.navi_view);
        // The map view needs its own onCreate before any options are set on it.
        naviView.onCreate(savedInstanceState);
        naviView.setAMapNaviViewListener(this);
        // Options go onto the view before guidance starts; a launch without settings extras
        // applies the field defaults.
        readSettings(getIntent().getExtras());
        boolean emulator = getIntent().getBooleanExtra("isemulator", false);
        // Emulator mode drives the planned route without GPS; otherwise the device's location
        // fixes guide it.
        AMapNavi.getInstance(this).startNavi(emulator ? AMapNavi.EmulatorNaviMode : AMapNavi.GPSNaviMode);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the latest extras for later reads.
        setIntent(intent);
        readSettings(intent.getExtras());
    }

    /** Takes the options NaviSettingActivity returns, if the extras carry them, and applies them. */
    private void readSettings(Bundle bundle) {
        // The day-night key marks a settings bundle. Once it is present, any missing boolean key
        // reads as false, while a missing theme keeps the current one.
        if (bundle != null && bundle.containsKey("daynightmode")) {
            theme = bundle.getInt("theme", theme);
            dayNightMode = bundle.getBoolean("daynightmode");
            deviationRecalc = bundle.getBoolean("deviationrecalculation");
            jamRecalc = bundle.getBoolean("jamrecalculation");
            trafficBroadcast = bundle.getBoolean("trafficbroadcast");
            cameraBroadcast = bundle.getBoolean("camerabroadcast");
            screenOn = bundle.getBoolean("screenon");
        }
        // Applied on every call, with or without new values, so the view always matches the
        // fields.
        AMapNaviViewOptions options = naviView.getViewOptions();
        options.setNaviNight(dayNightMode);
        options.setReCalculateRouteForYaw(deviationRecalc);
        options.setReCalculateRouteForTrafficJam(jamRecalc);
        options.setTrafficInfoUpdateEnabled(trafficBroadcast);
        options.setCameraInfoUpdateEnabled(cameraBroadcast);
        options.setScreenAlwaysBright(screenOn);
        options.setNaviViewTopic(theme);
        naviView.setViewOptions(options);
    }

    @Override
    protected void onResume() {
        super.onResume();
        naviView.onResume();
    }

    @Override
    protected void onPause() {
        // The view pauses before the activity does, the reverse of the order in onResume.
        naviView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        naviView.onDestroy();
        // Ends guidance on the shared engine so it does not keep running after this screen is
        // gone.
        AMapNavi.getInstance(this).stopNavi();
        super.onDestroy();
    }

    @Override
    public void onNaviSetting() {
        // These keys must match the ones readSettings looks for, or the returned options are
        // ignored.
        Bundle bundle = new Bundle();
        bundle.putBoolean("daynightmode", dayNightMode);
        bundle.putBoolean("deviationrecalculation", deviationRecalc);
        bundle.putBoolean("jamrecalculation", jamRecalc);
        bundle.putBoolean("trafficbroadcast", trafficBroadcast);
        bundle.putBoolean("camerabroadcast", cameraBroadcast);
        bundle.putBoolean("screenon", screenOn);
        bundle.putInt("theme", theme);
        Intent intent = new Intent(this, NaviSettingActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void onNaviCancel() {
        finish();
    }

    @Override
    public boolean onNaviBackClick() {
        return false;
    }

    @Override
    public void onNaviMapMode(int mode) {
    }

    @Override
    public void onNaviTurnClick() {
    }

    @Override
    public void onNextRoadClick() {
    }

    @Override
    public void onScanViewButtonClick() {
    }

    @Override
    public void onLockMap(boolean locked) {
    }
}
