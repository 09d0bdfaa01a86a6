package com.quavivio.app.all.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.AppDriver;
import com.quavivio.app.all.R;
import com.quavivio.app.all.StandInTest;
import com.quavivio.app.all.bean.MineBean;
import com.quavivio.app.newbusiness.ui.platformRecharge.PlatRechargeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static com.quavivio.app.all.activity.Session.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The mine tab, opened from the tab host: its rows, the community login it waits for, and switching account. */
@RunWith(RobolectricTestRunner.class)
public class TabMineTest extends StandInTest {
    /**
     * Controllers are kept in the order they were opened; the first test relies on index 0 being
     * the tab host.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @After
    public void closeScreens() {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        // The community user is static, so it is cleared here or it would outlive the test.
        AllOnlineApp.setCommunityUser(null);
    }

    @Test
    public void rowsOpenTheirScreensAndTheAccountRowShowsTheNewAvatarThenBackMarksTheMonitorTab() throws Exception {
        Session.login(server, "zhangsan", "123456");
        // The user info for zhangsan is synced on the server with the fresh token before the tab
        // opens, and the sync must report success.
        assertTrue(AllOnlineApp.mApiClient.syncUserInfo(AllOnlineApp.sToken.access_token, "", "zhangsan").success);
        TabMineActivity mine = openMineTab();
        waitFor(() -> titles(mine).contains("平台续费"));   // zhangsan, a top account, may renew
        assertEquals("[张三, 服务商信息, 平台续费, 我的活动, 设置, 关于]", titles(mine).toString());
        // The tab also binds community uid 100 to zhangsan at the server, and the wait watches
        // that record.
        waitFor(() -> "zhangsan".equals(server.mine.boundUsers.get("100")));

        // opened[i] is the screen expected for rows[i], so the two arrays must keep the same
        // length and order.
        Class<?>[] opened = {AccountInfoActivity.class, PlatRechargeActivity.class, MyActivityActivity.class,
                SettingActivity.class, AboutActivity.class};
        String[] rows = {"服务商信息", "平台续费", "我的活动", "设置", "关于"};
        for (int i = 0; i < rows.length; i++) {
            row(mine, rows[i]).performClick();
            // getNextStartedActivity takes each intent off the queue, so every click is matched
            // with its own start.
            assertEquals(opened[i].getName(), shadowOf(mine).getNextStartedActivity().getComponent().getClassName());
        }
        row(mine, "张三").performClick();
        Intent account = shadowOf(mine).getNextStartedActivity();
        assertEquals(CaronlineAccountSettingActivity.class.getName(), account.getComponent().getClassName());
        shadowOf(mine).receiveResult(account, Activity.RESULT_CANCELED, null);   // no new avatar: nothing changes
        shadowOf(mine).receiveResult(account, Activity.RESULT_OK,
                new Intent().putExtra("extra_avatar_address", "/sdcard/avatar-new.png"));
        // Position 2 counts every adapter item, including those without a title view that titles()
        // skips, so the account row is first among the titles but third here.
        MineBean accountRow = (MineBean) list(mine).getAdapter().getItem(2);
        assertEquals("/sdcard/avatar-new.png", accountRow.getIconPath());
        mine.onBackPressed();   // back to the tab host, which shows the monitor and marks its tab
        assertTrue(mine.isFinishing());
        // The host goes through stop, restart and resume, as on returning from the tab, before its
        // tab states are read.
        TabActionActivity host = (TabActionActivity) screens.get(0).pause().stop().restart().start().resume().get();
        assertTrue(host.findViewById(R.id.tab_monitor).isSelected() && !host.findViewById(R.id.tab_mine).isSelected());
    }

    @Test
    public void settingsFromTheMineTabChooseTheMapEngineAndTurnThePatternLockOn() throws Exception {
        // The trial account logs in without a password.
        Session.login(server, "体验用户", "");
        TabMineActivity mine = openMineTab();
        // The list becomes visible only once the community login has finished, so the rows can be
        // found after this wait.
        waitFor(() -> list(mine).getVisibility() == View.VISIBLE);
        row(mine, "设置").performClick();
        // SettingActivity is built from the intent the row started and is kept in screens so it is
        // destroyed after the test.
        SettingActivity settings = opened(Robolectric.buildActivity(SettingActivity.class,
                shadowOf(mine).getNextStartedActivity()).setup()).get();
        ((android.widget.RadioButton) settings.findViewById(R.id.setting_map_google)).performClick();
        // Choosing the Google map button stores map type 3 in AppSettings.
        assertEquals(3, com.quavivio.app.util.AppSettings.getInstance(settings).getMapType());
        com.quavivio.app.util.AppSettings.getInstance(settings).setMapType(1);   // the default again, for later tests
        settings.findViewById(R.id.setting_pattern_lock).performClick();
        Intent lock = shadowOf(settings).getNextStartedActivity();
        // The pattern row asks to turn the lock on, with isChecked true.
        assertTrue(lock.getBooleanExtra("isChecked", false));
        shadowOf(settings).receiveResult(lock, 99, null);   // backed out: the lock stays off
        assertFalse(((android.widget.CheckBox) settings.findViewById(R.id.setting_pattern_lock)).isChecked());
    }

    @Test
    public void withoutCommunityLoginTheTabWaitsForItThenFillsInWithTheRenewalRow() throws Exception {
        // lisi is remembered and the app starts from BootActivity, so the community login has not
        // yet run when the tab opens.
        boot("lisi", "abc123");
        TabMineActivity mine = openMineTab();
        // Right after opening, the loading layout shows and the list is hidden.
        assertEquals(View.VISIBLE, mine.findViewById(R.id.loading_layout).getVisibility());
        assertEquals(View.GONE, list(mine).getVisibility());

        waitFor(() -> list(mine).getVisibility() == View.VISIBLE);
        assertTrue(AllOnlineApp.getCommunityUser().isLogin());
        assertEquals(View.GONE, mine.findViewById(R.id.loading_layout).getVisibility());
        // the renewal right is asked, and the user bound, with the uid the login gave: on this first visit
        waitFor(() -> titles(mine).contains("平台续费"));
        assertEquals("[李四, 服务商信息, 平台续费, 我的活动, 设置, 关于]", titles(mine).toString());
        // lisi's binding is under uid 200.
        waitFor(() -> "lisi".equals(server.mine.boundUsers.get("200")));
    }

    @Test
    public void theTrialAccountLogsInToItsOwnCommunityUserAndSeesTheRowsAsAGuest() throws Exception {
        // With no remembered account, boot logs in the trial account.
        boot(null, null);
        assertEquals("体验用户", AllOnlineApp.sAccount);
        TabMineActivity mine = openMineTab();
        waitFor(() -> list(mine).getVisibility() == View.VISIBLE);
        assertTrue(AllOnlineApp.getCommunityUser().isLogin());
        // The trial's community user has uid 1, and its binding at the server uses the same uid.
        assertEquals("1", AllOnlineApp.getCommunityUser().getUid());
        waitFor(() -> "体验用户".equals(server.mine.boundUsers.get("1")));
        assertEquals("[游客, 服务商信息, 我的活动, 设置, 关于]", titles(mine).toString()); // the trial may not renew
        row(mine, "游客").performClick();   // the guest's account row does not open
        assertEquals(null, shadowOf(mine).getNextStartedActivity());
    }

    /** 切换账号 from the account row of a sub-account (it may not renew); the account signed in then gets its pushes. */
    @Test
    public void switchingAccountFromTheAccountRowSignsInAnotherAccountThatGetsItsPushes() throws Exception {
        // zhangsan_b is a sub-account, bound under uid 102.
        boot("zhangsan_b", "123456");
        TabMineActivity mine = openMineTab();
        waitFor(() -> "zhangsan_b".equals(server.mine.boundUsers.get("102")));
        // After the binding, ten more steps let the pending answers fill the list before its
        // titles are compared.
        for (int i = 0; i < 10; i++) {
            AppDriver.step();
        }
        assertEquals("[张三物流二队, 服务商信息, 我的活动, 设置, 关于]", titles(mine).toString());
        row(mine, "张三物流二队").performClick();
        ActivityController<CaronlineAccountSettingActivity> settings = opened(Robolectric.buildActivity(
                CaronlineAccountSettingActivity.class, shadowOf(mine).getNextStartedActivity()).setup());
        ListView rows = settings.get().findViewById(android.R.id.list);
        // Rows are built from the adapter, and a row is either a plain TextView or a layout with
        // an account_setting_tip, so the text is checked in both forms.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            TextView tip = row.findViewById(R.id.account_setting_tip);
            if (row instanceof TextView ? "切换账号".equals(((TextView) row).getText().toString())
                    : tip != null && "切换账号".equals(tip.getText().toString())) {
                row.performClick();
            }
        }
        // Switching signs the account out: LoginActivity is started and sAccount is emptied.
        Intent login = AppDriver.runUntilStarted(LoginActivity.class, 500);
        assertEquals("", AllOnlineApp.sAccount);
        // The login screen is built from the captured intent; AppDriver.enter fills in the account
        // and password and presses login.
        AppDriver.enter(opened(AppDriver.start(LoginActivity.class, login)).get().getWindow().getDecorView(), R.id.btn_login,
                R.id.et_account, "lisi", R.id.et_pass, "abc123");
        assertNotNull(AppDriver.runUntilStarted(TabActionActivity.class, 10000));
        // After the new login, lisi receives exactly one alarm notification from the two devices
        // given.
        assertEquals("[李四的轿车 SOS报警]", AppDriver.notifiedAlarms(server, "lisi", "868120000000221", "868120000000301").toString());
        // No toast may have been shown along the way.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /** Starts the app up to the tab host, with the account remembered (null: the automatic trial). */
    private void boot(String account, String password) throws Exception {
        // A null account skips saving, so boot falls to the trial login.
        if (account != null) {
            AppDriver.saveAccount(account, password);
        }
        opened(AppDriver.start(BootActivity.class, null));
        // Boot goes through several asynchronous steps, so this wait has a larger bound than the
        // others.
        assertNotNull(AppDriver.runUntilStarted(TabActionActivity.class, 15000));
    }

    private TabMineActivity openMineTab() {
        // A fresh tab host is opened each time and kept in screens; the mine tab click starts
        // TabMineActivity through an intent, which is then built here.
        TabActionActivity host = opened(AppDriver.start(TabActionActivity.class, null)).get();
        host.findViewById(R.id.tab_mine).performClick();
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(TabMineActivity.class.getName(), intent.getComponent().getClassName());
        return opened(Robolectric.buildActivity(TabMineActivity.class, intent).setup()).get();
    }

    /**
     * Records every controller for closeScreens and returns it unchanged, so a call can be wrapped
     * in place.
     */
    private <T extends Activity> ActivityController<T> opened(ActivityController<T> screen) {
        screens.add(screen);
        return screen;
    }

    private static ListView list(Activity mine) {
        return mine.findViewById(android.R.id.list);
    }

    /** The titles of the list's rows, in order. */
    private static List<String> titles(Activity mine) {
        List<String> titles = new ArrayList<>();
        ListView list = list(mine);
        // A list with no adapter yet gives an empty result instead of failing, so titles can be
        // polled inside waitFor.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // Rows without a title view are left out of the list.
            TextView title = list.getAdapter().getView(i, null, list).findViewById(R.id.mine_item_title);
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    /**
     * The returned view is newly built by the adapter, not one attached to the list on screen.
     */
    public static View row(Activity mine, String title) {
        ListView list = list(mine);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView t = row.findViewById(R.id.mine_item_title);
            if (t != null && t.getText().toString().equals(title)) {
                return row;
            }
        }
        // A missing row fails the test with the title named.
        throw new AssertionError("no row " + title);
    }
}
