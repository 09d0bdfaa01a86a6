package com.quavivio.app.all.community;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.quavivio.app.all.AppDriver;
import com.quavivio.app.all.R;
import com.quavivio.app.all.StandInTest;
import com.quavivio.app.all.activity.CommunityBindPhoneActivity;
import com.quavivio.app.all.activity.CommunityRebindPhoneActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.quavivio.app.all.community.AccountSettingTest.profile;
import static com.quavivio.app.all.community.CreateRedPacketTest.communityLogin;
import static com.quavivio.app.all.community.CreateRedPacketTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Binding the community account to a phone with the SMS code the server sent, then moving it to another phone. */
@RunWith(RobolectricTestRunner.class)
public class BindPhoneTest extends StandInTest {

    @Test
    public void aPhoneIsBoundWithItsSmsCodeAndRebound() throws Exception {
        communityLogin();
        Application app = RuntimeEnvironment.getApplication();
        // as CommunityMainFragment's bind-phone bar opens it
        CommunityBindPhoneActivity b = AppDriver.start(CommunityBindPhoneActivity.class,
                new Intent(app, CommunityBindPhoneActivity.class)).get();
        TextView send = b.findViewById(R.id.login_tv_sendcode), confirm = b.findViewById(R.id.login_confirm);
        ((TextView) b.findViewById(R.id.login_et_phone)).setText("13912345678");
        send.performClick();
        AppDriver.step();
        assertEquals("59秒后重新获取", send.getText().toString());
        assertFalse(send.isEnabled());
        waitFor(() -> server.signIn.sms.containsKey("13912345678"));
        String code = server.signIn.sms.get("13912345678");
        // a harmless mistake: a wrong code
        ((TextView) b.findViewById(R.id.login_et_code)).setText(code.equals("111111") ? "222222" : "111111");
        confirm.performClick();
        waitFor(() -> b.getString(R.string.bindphone_toast_smscode_error).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the binding dialog is closed
        ((TextView) b.findViewById(R.id.login_et_code)).setText(code);
        confirm.performClick();
        waitFor(b::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());
        assertEquals("139 1234 5678", shadowOf(b).getResultIntent().getStringExtra("extra_community_account_setting_meta"));
        assertEquals("13912345678", profile("100").get("tel").getAsString());

        communityLogin(); // the community user now has the phone
        CommunityRebindPhoneActivity r = AppDriver.start(CommunityRebindPhoneActivity.class,
                new Intent(app, CommunityRebindPhoneActivity.class)).get();
        assertEquals("当前绑定的手机号：139 1234 5678", ((TextView) r.findViewById(R.id.phone_hint)).getText().toString());
        r.findViewById(R.id.rebind).performClick();
        Dialog phoneDialog = ShadowDialog.getLatestDialog();
        AppDriver.enter(phoneDialog.getWindow().getDecorView(), R.id.dialog_confirm, R.id.dialog_phone, "1370000");
        assertEquals(r.getString(R.string.bindphone_phone_invalid), ShadowToast.getTextOfLatestToast());
        AppDriver.enter(phoneDialog.getWindow().getDecorView(), R.id.dialog_confirm, R.id.dialog_phone, "13700001111");
        Dialog smsDialog = ShadowDialog.getLatestDialog();
        assertTrue(smsDialog != phoneDialog && smsDialog.isShowing());
        TextView resend = smsDialog.findViewById(R.id.dialog_resend);
        assertFalse(resend.isEnabled());
        waitFor(() -> server.signIn.sms.containsKey("13700001111"));
        assertTrue(resend.getText().toString().matches("重新获取\\(5\\d\\)"));
        AppDriver.enter(smsDialog.getWindow().getDecorView(), R.id.dialog_submit, R.id.dialog_sms_code,
                server.signIn.sms.get("13700001111"));
        waitFor(r::isFinishing);
        assertEquals(r.getString(R.string.bindphone_toast_rebind_suc), ShadowToast.getTextOfLatestToast());
        assertEquals("137 0000 1111", shadowOf(r).getResultIntent().getStringExtra("extra_community_account_setting_meta"));
        assertEquals("13700001111", profile("100").get("tel").getAsString());
    }
}
