/*
 * Hosts the main screen: a bar of five tabs over a content area that always holds the monitor map
 * fragment. Only the monitor tab shows inside this screen; selecting any other tab starts that
 * tab's activity, and on every resume the monitor tab is marked again. The monitor fragment is
 * chosen by the map engine in the app settings and rebuilt when that choice changes or a new
 * intent arrives. Static fields let other screens reach it: badgeHandler updates the alarm badge
 * of the messages tab, alive tells whether this screen exists, and accountDialog holds the pending
 * re-login prompt raised by a refused request.
 */
package com.quavivio.app.all.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.quavivio.app.all.R;
import com.quavivio.app.all.service.ActivityService;
import com.quavivio.app.all.tabinfo.GMTabInfoActivity;
import com.quavivio.app.all.tabinfo.TabInfoActivity;
import com.quavivio.app.all.tabservice.TabServiceActivity;
import com.quavivio.app.all.widget.TabView;
import com.quavivio.app.framework.app.ActivityStateManager;
import com.quavivio.app.framework.app.BaseActivity;
import com.quavivio.app.framework.app.Result;
import com.quavivio.app.util.AppSettings;
import com.quavivio.app.util.ConfigUtils;

/**
 * The main screen: a tab bar of five tabs (monitor map, messages, community, service, mine). The
 * monitor map is hosted here; the other tabs open as screens of their own.
 */
public class TabActionActivity extends BaseActivity implements View.OnClickListener,
        ActivityService.RequestCallback {
    /**
     * The tab constants index the tabs array, so they must keep the order in which onCreate fills
     * it.
     */
    public static final int TAB_MONITOR = 0;
    public static final int TAB_INFO = 1;
    public static final int TAB_COMMUNITY = 2;
    public static final int TAB_SERVICE = 3;
    public static final int TAB_MINE = 4;
    /** badgeHandler message: obj is the number of unread alarms. */
    public static final int MSG_ALARM_BADGE = 10000;

    /** Shown on every screen's resume once the server has refused the login, until it is confirmed. */
    public static Dialog accountDialog;
    public static Handler badgeHandler;
    /**
     * True from onCreate until onDestroy.
     */
    public static boolean alive;

    private TabView[] tabs;
    private int currentTab = TAB_MONITOR;
    /**
     * -1 matches no engine, so the first comparison always differs.
     */
    private int monitorType = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab_action);
        alive = true;
        tabs = new TabView[]{(TabView) findViewById(R.id.tab_monitor), (TabView) findViewById(R.id.tab_info),
                (TabView) findViewById(R.id.tab_community), (TabView) findViewById(R.id.tab_service),
                (TabView) findViewById(R.id.tab_mine)};
        int[] titles = {R.string.tab_monitor, R.string.tab_info, R.string.tab_community, R.string.tab_service,
                R.string.tab_mine};
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setText(titles[i]);
            tabs[i].hideIcon();
            tabs[i].setOnClickListener(this);
        }
        showMonitor();
        selectTab(TAB_MONITOR);
        // Built on the main thread in onCreate, so messages posted to it run there; it is nulled
        // in onDestroy and senders must check for null.
        badgeHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_ALARM_BADGE) {
                    // A missing or non-Integer obj counts as 0 and hides the badge.
                    int unread = msg.obj instanceof Integer ? (Integer) msg.obj : 0;
                    if (unread > 0) {
                        tabs[TAB_INFO].showIcon();
                    } else {
                        tabs[TAB_INFO].hideIcon();
                    }
                }
            }
        };
        // Registered here and removed in onDestroy, so every request result reaches callback while
        // this screen lives.
        ActivityService.getInstance(this).addCallback(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The monitor map reads the newest hand-over (a device picked on the widget, ...).
        setIntent(intent);
        // A fresh fragment is built so it reads the new intent instead of the one it started with.
        showMonitor();
        selectTab(TAB_MONITOR);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // An engine chosen in the settings meanwhile replaces the map.
        if (monitorType != monitorType()) {
            showMonitor();
        }
        // Back from a tab's screen the host shows the monitor map: its tab is marked again.
        selectTab(TAB_MONITOR);
    }

    /** 1 AMap, 2 Tencent, 3 Google, anything else Baidu. */
    private int monitorType() {
        int type = AppSettings.getInstance(this).getMapType();
        // Settings outside 1 to 3 fall back to 0, e.g. 5 gives 0 and so the Baidu map.
        return type >= 1 && type <= 3 ? type : 0;
    }

    /** Puts the monitor map of the chosen engine in the tab's place; it reads this screen's intent. */
    private void showMonitor() {
        monitorType = monitorType();
        MonitorParentFragment monitor = monitorType == 1 ? new AMonitorFragment() : monitorType == 2
                ? new TMonitorFragment() : monitorType == 3 ? new GMonitorFragment() : new BMonitorFragment();
        // Runs at once, so getMonitor finds the new fragment straight away; allowing state loss
        // keeps it from failing when state was already saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.tab_content, monitor).commitNowAllowingStateLoss();
    }

    public MonitorParentFragment getMonitor() {
        return (MonitorParentFragment) getSupportFragmentManager().findFragmentById(R.id.tab_content);
    }

    @Override
    protected void onDestroy() {
        ActivityService.getInstance(this).removeCallback(this);
        // The statics outlive this activity, so they are cleared here so other screens don't show
        // a dialog built on a destroyed activity.
        dismissAccountDialog();
        accountDialog = null;
        badgeHandler = null;
        alive = false;
        super.onDestroy();
    }

    public int getCurrentTabIndex() {
        return currentTab;
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < tabs.length; i++) {
            // Tabs are matched by identity; a tap on the monitor tab only marks it.
            if (v == tabs[i]) {
                selectTab(i);
            }
        }
    }

    private void selectTab(int index) {
        if (index == TAB_INFO) {
            startActivity(new Intent(this, ConfigUtils.isGmVersion() ? GMTabInfoActivity.class : TabInfoActivity.class));
        } else if (index == TAB_COMMUNITY) {
            startActivity(new Intent(this, TabCommunityActivity.class));
        } else if (index == TAB_SERVICE) {
            startActivity(new Intent(this, TabServiceActivity.class));
        } else if (index == TAB_MINE) {
            startActivity(new Intent(this, TabMineActivity.class));
        }
        // currentTab records the last selected tab, even one that opened another screen.
        currentTab = index;
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setSelected(i == index);
        }
    }

    /** A refused login anywhere in the app asks the user to log in again. */
    @Override
    public void callback(int requestId, Result result) {
        // A status code of 10006 or below -10 raises the prompt; while one is pending no second
        // one is made.
        if ((result.statusCode == 10006 || result.statusCode < -10) && accountDialog == null) {
            accountDialog = new AlertDialog.Builder(this).setMessage(R.string.account_expired)
                    .setCancelable(false)
                    .setPositiveButton(R.string.relogin, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cleared first so a later refusal after re-login can raise a new
                            // prompt.
                            accountDialog = null;
                            // All screens are finished before the login screen starts, so back
                            // cannot return to them.
                            ActivityStateManager.finishAll();
                            startActivity(new Intent(TabActionActivity.this, LoginActivity.class));
                        }
                    }).create();
            accountDialog.show();
        }
    }

    /** Shows the pending account dialog; true while it is showing. */
    public static boolean showAccountDialog() {
        if (accountDialog != null && !accountDialog.isShowing()) {
            accountDialog.show();
        }
        // False when there is no pending dialog or it failed to show.
        return accountDialog != null && accountDialog.isShowing();
    }

    public static void dismissAccountDialog() {
        if (accountDialog != null && accountDialog.isShowing()) {
            accountDialog.dismiss();
        }
    }
}
