/*
 * Robolectric tests that run BootActivity on a reset app against the server StandInTest starts,
 * and follow each start path to the screen it ends on: the trial advert with its countdown, a
 * saved account logging in, a saved password the server refuses, an unreachable server, and a
 * pattern lock. Each test steps the app through AppDriver until an expected Intent appears or a
 * bounded loop runs out. It then checks the app's static account fields, the DeviceManager
 * singleton and what the server recorded.
 */
package com.quavivio.app.all;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quavivio.app.all.activity.BootActivity;
import com.quavivio.app.all.activity.LoginActivity;
import com.quavivio.app.all.activity.ShowPatternPswdActivity;
import com.quavivio.app.all.activity.TabActionActivity;
import com.quavivio.app.all.patternlock.LocusPassWordView;
import com.quavivio.app.framework.util.PrefsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BootActivityTest extends StandInTest {

    @Test
    public void trialStartShowsAdvertCountsDownAndSkipsToTabHost() throws Exception {
        BootActivity boot = AppDriver.start(BootActivity.class, null).get();
        View ad = boot.findViewById(R.id.ad_rl);
        Button skip = boot.findViewById(R.id.skip_btn);
        // Steps at most 200 times, until the advert is shown and the device list is no longer
        // empty. Either can happen first, so the loop waits for both, and its bound makes a hang
        // fail in the assertions below instead of running forever.
        for (int i = 0; i < 200 && (ad.getVisibility() != View.VISIBLE || DeviceManager.getInstance().getDeviceCount() == 0); i++) {
            AppDriver.step();
        }
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertEquals("跳过 3", skip.getText().toString());
        // Twenty-five steps move the skip button's countdown from 3 to 2. By then the server must
        // have counted exactly one advert report for these arguments.
        for (int i = 0; i < 25; i++) {
            AppDriver.step();
        }
        assertEquals("跳过 2", skip.getText().toString());
        assertEquals(1, server.state.adverReportCount(1, 2));

        // Skipping goes straight on to the tab host with the trial account and its four devices,
        // and the monitor tab is the one selected on arrival.
        skip.performClick();
        Intent main = AppDriver.runUntilStarted(TabActionActivity.class, 2000);
        assertNotNull(main);
        assertEquals("体验用户", AllOnlineApp.sAccount);
        assertEquals(4, DeviceManager.getInstance().getDeviceCount());
        TabActionActivity tabs = AppDriver.start(TabActionActivity.class, main).get();
        assertTrue(tabs.findViewById(R.id.tab_monitor).isSelected());
        assertEquals("我的", ((TextView) tabs.findViewById(R.id.tab_mine).findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void savedAccountLogsInAndLoadsDevicesAndStates() throws Exception {
        AppDriver.saveAccount("zhangsan", "123456");
        AppDriver.start(BootActivity.class, null);
        // The 15-second limit covers the login and the device, state and sub-account loads that
        // follow it before the tab host starts.
        assertNotNull(AppDriver.runUntilStarted(TabActionActivity.class, 15000));
        assertEquals("zhangsan", AllOnlineApp.sAccount);
        DeviceManager dm = DeviceManager.getInstance();
        assertEquals(3, dm.getDeviceCount());
        assertEquals(3, dm.getStates().size());
        assertEquals(2, dm.getSubAccounts().size());
        assertNotNull(dm.getDevice("868120000000201").state);
        // Waits, at most 100 steps, for the last entry that push registration writes. Once it
        // exists, the account binding checked next is already recorded too.
        for (int i = 0; i < 100 && !server.state.gpnsPhones.containsKey(AllOnlineApp.sChannelID); i++) {
            AppDriver.step();   // push registers the account's channel, then the phone's id on it
        }
        assertEquals("zhangsan", server.state.gpnsBindings.get(AllOnlineApp.sChannelID));
        assertEquals(AllOnlineApp.sUniqueID, server.state.gpnsPhones.get(AllOnlineApp.sChannelID));
    }

    /** A stale saved password: the start goes on from the cache, its push bind is refused; signing in again binds it. */
    @Test
    public void staleSavedPasswordEntersWithTheCacheThenSigningInAgainBindsPush() throws Exception {
        // The saved password differs from the one accepted later, so the server refuses it. The
        // start still reaches the tab host from the cache, with no devices and no access token.
        AppDriver.saveAccount("lisi", "abc1234");
        AppDriver.start(BootActivity.class, null);
        Intent main = AppDriver.runUntilStarted(TabActionActivity.class, 15000);
        assertNotNull(main);
        assertTrue(AllOnlineApp.loginByCache);
        assertEquals(0, DeviceManager.getInstance().getDeviceCount());
        assertNull(AllOnlineApp.sToken.access_token);

        AppDriver.start(TabActionActivity.class, main);   // its requests are refused: log in again
        // Waits for the account dialog that the tab host raises once its requests are refused. Its
        // positive button leads to LoginActivity.
        for (int i = 0; i < 100 && TabActionActivity.accountDialog == null; i++) {
            AppDriver.step();
        }
        ((AlertDialog) TabActionActivity.accountDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LoginActivity login = AppDriver.start(LoginActivity.class, AppDriver.runUntilStarted(LoginActivity.class, 1000)).get();
        // Fills in the account and the password the server accepts, then taps the login button.
        AppDriver.enter(login.getWindow().getDecorView(), R.id.btn_login, R.id.et_account, "lisi", R.id.et_pass, "abc123");
        assertNotNull(AppDriver.runUntilStarted(TabActionActivity.class, 10000));
        // Exactly one notified alarm is expected for this account and these device ids, and it
        // arrives only once push is bound. No toast means the second sign-in showed no error.
        assertEquals("[李四的轿车 SOS报警]", AppDriver.notifiedAlarms(server, "lisi", "868120000000201", "868120000000301").toString());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serverDownTakesTheNetworkErrorPath() throws Exception {
        // With no server every request fails, yet the start still reaches the tab host, shows the
        // network-error toast and finishes BootActivity.
        AppDriver.useServer(null);
        BootActivity boot = AppDriver.start(BootActivity.class, null).get();
        assertNotNull(AppDriver.runUntilStarted(TabActionActivity.class, 5000));
        assertEquals(boot.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        assertTrue(boot.isFinishing());
    }

    @Test
    public void patternLockGuardsTheStart() throws Exception {
        AppDriver.saveAccount("zhangsan", "123456");
        // Turning the toggle on and saving a pattern makes the start stop on the pattern screen
        // before the tab host.
        PrefsUtil.put("pattern_lock_toggle", true);
        new LocusPassWordView(RuntimeEnvironment.getApplication(), null).savePassword("0124");
        AppDriver.start(BootActivity.class, null);
        Intent lock = AppDriver.runUntilStarted(ShowPatternPswdActivity.class, 15000);
        assertNotNull(lock);
        ShowPatternPswdActivity screen = AppDriver.start(ShowPatternPswdActivity.class, lock).get();
        LocusPassWordView pattern = screen.findViewById(R.id.mLocusPassWordView);

        // A pattern that ends on cell 5 instead of 4 keeps the app on the lock screen for the
        // whole 300 ms and lowers the count of attempts left.
        AppDriver.draw(pattern, 0, 1, 2, 5);
        assertNull(AppDriver.runUntilStarted(TabActionActivity.class, 300));
        assertEquals("图案错误，还可以输入4次", ((TextView) screen.findViewById(R.id.tiptx)).getText().toString());

        // The saved pattern opens the tab host and finishes the lock screen.
        AppDriver.draw(pattern, 0, 1, 2, 4);
        Intent main = AppDriver.runUntilStarted(TabActionActivity.class, 300);
        assertNotNull(main);
        assertTrue(screen.isFinishing());

        // The 2100 ms sleep is real time away from the tab host, long enough for the resume to ask
        // for the pattern again with the intent marked as coming from "base".
        ActivityController<TabActionActivity> tabs = AppDriver.start(TabActionActivity.class, main);
        tabs.pause();
        Thread.sleep(2100);
        tabs.resume();   // back on the main screen after a while: the pattern first
        assertEquals("base", AppDriver.runUntilStarted(ShowPatternPswdActivity.class, 300).getStringExtra("come_from"));
    }
}
