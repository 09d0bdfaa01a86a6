/*
 * Drives the trial account through binding a phone from the community tab and then moving the
 * binding to another phone, all against the test server. The test follows the unbound-phone prompt
 * into the bind screen and requests an SMS code. It first submits a wrong code, then the code the
 * server recorded for that number, and checks that the server profile of user 1 now holds the
 * phone. It then pauses and resumes the tab, reaches account settings through the left menu, and
 * opens the rebind screen from the phone row. There a short number is rejected, and a new one is
 * confirmed through the SMS dialog and checked in the hint, the result extra and the profile.
 */
package com.quavivio.app.all.community;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.AppDriver;
import com.quavivio.app.all.R;
import com.quavivio.app.all.StandInTest;
import com.quavivio.app.all.activity.CommunityAccountSettingActivity;
import com.quavivio.app.all.activity.CommunityBindPhoneActivity;
import com.quavivio.app.all.activity.CommunityRebindPhoneActivity;
import com.quavivio.app.all.activity.TabCommunityActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.quavivio.app.all.community.AccountSettingTest.profile;
import static com.quavivio.app.all.community.CreateRedPacketTest.waitFor;
import static com.quavivio.app.newbusiness.ui.wallet.WalletTest.startToTheCommunityTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The trial account, started with no remembered account: its community tab logs it in and asks it
 * to bind a phone, bound with the SMS code the server sent; back on the tab its account settings
 * move the binding to another phone.
 */
@RunWith(RobolectricTestRunner.class)
public class BindPhoneTest extends StandInTest {

    @After
    public void leaveTheCommunity() {
        // AllOnlineApp holds the community user statically, so clearing it keeps one test's
        // community login from carrying into the next.
        AllOnlineApp.setCommunityUser(null);
    }

    /**
     * Waits for an activity of the given class to be started, giving runUntilStarted 2000. It
     * fails with the class's simple name if none was started. Otherwise it builds the activity
     * from the captured intent and returns the created instance, ready to be clicked.
     */
    private static <T extends Activity> T next(Class<T> type) throws Exception {
        Intent intent = AppDriver.runUntilStarted(type, 2000);
        assertNotNull(type.getSimpleName() + " not started", intent);
        return AppDriver.start(type, intent).get();
    }

    @Test
    public void theTrialBindsAPhoneWithItsSmsCodeAndRebindsIt() throws Exception {
        TabCommunityActivity tab = startToTheCommunityTab();
        assertEquals("体验用户", AllOnlineApp.sAccount);
        assertEquals("1", AllOnlineApp.getCommunityUser().getUid()); // the trial's own community user, no phone
        View prompt = tab.findViewById(R.id.error_unbind_phone_tv);
        // The prompt shows only after the tab's community login answers, so the test steps the app
        // until it is visible instead of clicking at once.
        waitFor(() -> prompt.getVisibility() == View.VISIBLE);
        prompt.performClick();
        CommunityBindPhoneActivity b = next(CommunityBindPhoneActivity.class);
        TextView send = b.findViewById(R.id.login_tv_sendcode), confirm = b.findViewById(R.id.login_confirm);
        ((TextView) b.findViewById(R.id.login_et_phone)).setText("13912345678");
        send.performClick();
        // One step lets the send handler run: the button then counts down from 59 seconds and is
        // disabled, so a second code cannot be requested meanwhile.
        AppDriver.step();
        assertEquals("59秒后重新获取", send.getText().toString());
        assertFalse(send.isEnabled());
        // The server records each sent code under its phone number; waiting for the key ensures
        // the request arrived before the code is read.
        waitFor(() -> server.signIn.sms.containsKey("13912345678"));
        String code = server.signIn.sms.get("13912345678");
        // a harmless mistake: a wrong code
        ((TextView) b.findViewById(R.id.login_et_code)).setText(code.equals("111111") ? "222222" : "111111");
        // The typed code always differs from the real one: 222222 when the server sent 111111,
        // otherwise 111111.
        confirm.performClick();
        // Waiting on the exact code-error text keeps an earlier toast from satisfying the check.
        waitFor(() -> b.getString(R.string.bindphone_toast_smscode_error).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the binding dialog is closed
        ((TextView) b.findViewById(R.id.login_et_code)).setText(code);
        confirm.performClick();
        // With the right code the bind screen finishes itself, reporting RESULT_OK, and the server
        // profile of uid 1 carries the number in its tel field.
        waitFor(b::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());
        assertEquals("13912345678", profile("1").get("tel").getAsString());

        // back on the tab: the community user has the phone, so no prompt, and the phone row rebinds
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(tab);
        // Pausing and resuming the tab plays the part of returning to it from the bind screen;
        // after that the prompt must be gone, since the user now has a phone.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(tab);
        AppDriver.step(); // the fragments resume
        assertEquals(View.GONE, prompt.getVisibility());
        CommunityMainFragment main = CommunityTabTest.main(tab);
        // The left action bar button opens the popup menu, whose account item must start the
        // settings screen.
        main.getView().findViewById(R.id.actionbar_left).performClick();
        main.leftPopupMenu.getContentView().findViewById(R.id.community_account).performClick();
        CommunityAccountSettingActivity settings = next(CommunityAccountSettingActivity.class);
        ListView list = settings.findViewById(android.R.id.list);
        // desc reads the description shown in the settings row titled with the phone-number label.
        assertEquals("13912345678", AccountSettingTest.desc(list, settings.getString(R.string.bindphone_phonenum)));
        AccountSettingTest.row(list, settings.getString(R.string.bindphone_phonenum)).performClick();
        // Settings starts the rebind screen for a result; Robolectric only records that intent, so
        // the test builds the screen from it.
        Intent rebind = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(CommunityRebindPhoneActivity.class.getName(), rebind.getComponent().getClassName());
        CommunityRebindPhoneActivity r = AppDriver.start(CommunityRebindPhoneActivity.class, rebind).get();
        // The hint splits the eleven digits into groups of 3, 4 and 4: 13912345678 shows as 139
        // 1234 5678.
        assertEquals("当前绑定的手机号：139 1234 5678", ((TextView) r.findViewById(R.id.phone_hint)).getText().toString());
        r.findViewById(R.id.rebind).performClick();
        Dialog phoneDialog = ShadowDialog.getLatestDialog();
        // enter types into dialog_phone and presses dialog_confirm; the seven digits 1370000 are
        // refused with the invalid-phone toast.
        AppDriver.enter(phoneDialog.getWindow().getDecorView(), R.id.dialog_confirm, R.id.dialog_phone, "1370000");
        assertEquals(r.getString(R.string.bindphone_phone_invalid), ShadowToast.getTextOfLatestToast());
        AppDriver.enter(phoneDialog.getWindow().getDecorView(), R.id.dialog_confirm, R.id.dialog_phone, "13700001111");
        // An eleven-digit number opens a new SMS dialog, so the latest dialog must be a different,
        // showing one.
        Dialog smsDialog = ShadowDialog.getLatestDialog();
        assertTrue(smsDialog != phoneDialog && smsDialog.isShowing());
        TextView resend = smsDialog.findViewById(R.id.dialog_resend);
        assertFalse(resend.isEnabled());
        waitFor(() -> server.signIn.sms.containsKey("13700001111"));
        // Once the code is recorded the countdown label must read 重新获取 with a two-digit count in
        // the fifties, i.e. 50 to 59 seconds left.
        assertTrue(resend.getText().toString().matches("重新获取\\(5\\d\\)"));
        AppDriver.enter(smsDialog.getWindow().getDecorView(), R.id.dialog_submit, R.id.dialog_sms_code,
                server.signIn.sms.get("13700001111"));
        waitFor(r::isFinishing);
        assertEquals(r.getString(R.string.bindphone_toast_rebind_suc), ShadowToast.getTextOfLatestToast());
        // The result extra carries the new number in the same spaced form, and the hint is updated
        // before the screen finishes.
        assertEquals("137 0000 1111", shadowOf(r).getResultIntent().getStringExtra("extra_community_account_setting_meta"));
        assertEquals("当前绑定的手机号：137 0000 1111", ((TextView) r.findViewById(R.id.phone_hint)).getText().toString());
        assertEquals("13700001111", profile("1").get("tel").getAsString());
    }
}
