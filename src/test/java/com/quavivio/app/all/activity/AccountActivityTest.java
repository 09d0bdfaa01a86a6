/*
 * Robolectric tests for the account pages, the account settings list, logout and account
 * switching, device field editing and phone binding, all run against the inherited server. A
 * typical test logs in through Session.login, opens a screen with AppDriver, clicks a view or a
 * list row, and then checks three things. These are the next activity AppDriver.runUntilStarted
 * reports, the PrefsUtil flags, and the server.state records that the screen's requests changed.
 * Local effects are asserted at once, while server effects that follow an asynchronous request are
 * polled with waitFor. AllOnlineApp statics carry the login across screens, so @Before clears the
 * login flags that qqSession sets.
 */
package com.quavivio.app.all.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.AppDriver;
import com.quavivio.app.all.R;
import com.quavivio.app.all.StandInTest;
import com.quavivio.app.all.bean.Device;
import com.quavivio.app.all.bean.Token;
import com.quavivio.app.all.service.ActivityService;
import com.quavivio.app.framework.app.Result;
import com.quavivio.app.framework.util.PrefsUtil;
import com.quavivio.app.newbusiness.model.response.CommunityUser;

import net.garroria.im.chat.GMClient;
import net.garroria.im.standin.IMEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;

import static com.quavivio.app.all.activity.Session.toast;
import static com.quavivio.app.all.activity.Session.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The account screens (the monitor's head icon, the mine tab's account row) and a device's details. */
@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest extends StandInTest {

    /**
     * Clears the statics that qqSession and device edits set, so every test starts without those
     * login marks and with isModifyDevice false.
     */
    @Before
    public void noQqSession() {
        AllOnlineApp.isFromQqLogin = false;
        AllOnlineApp.qqNickName = "";
        AllOnlineApp.isModifyDevice = false;
    }

    /**
     * Same text helper as in the about tests; a missing id fails with a NullPointerException.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The row of the account settings list with this title. */
    public static View row(ListView list, String tip) {
        // Rows are built through the adapter rather than looked up among the ListView's children,
        // so every row is reached. A row that is itself a TextView is its own title; otherwise the
        // title is its account_setting_tip child.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            View title = row instanceof TextView ? row : row.findViewById(R.id.account_setting_tip);
            // Titles must match in full, so a title with a suffix, such as the unbind row with a
            // nickname, needs its whole text.
            if (title != null && ((TextView) title).getText().toString().equals(tip)) {
                return row;
            }
        }
        // Failing with the title makes a missing row read clearly, instead of as a null
        // dereference in the caller.
        throw new AssertionError("no row " + tip);
    }

    /** The QQ login as BootActivity leaves it: the openId kept, the session marked. */
    private static void qqSession(String account, String openId, String nickName) {
        // The openId goes both to the server's account and to the qqOpenID preference, so the
        // unbind request has a matching id on each side.
        server.state.accounts.get(account).qqOpenId = openId;
        PrefsUtil.put("qqOpenID", openId);
        AllOnlineApp.isFromQqLogin = true;
        AllOnlineApp.qqNickName = nickName;
    }

    @Test
    public void accountInfoShowsTheAccountChangesPasswordAndSwitchesAccount() throws Exception {
        Token token = Session.login(server, "zhangsan", "123456");
        AccountCustomerInfoActivity info = AppDriver.start(AccountCustomerInfoActivity.class, new Intent()).get();
        assertEquals("张三", text(info.getWindow().getDecorView(), R.id.tv_name1));
        assertEquals("zhangsan", text(info.getWindow().getDecorView(), R.id.tv_name2));
        // With the login flags cleared in @Before, the unbind row is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.unbind_qq).getVisibility());
        info.findViewById(R.id.tv_name_layout).performClick();
        assertNotNull(AppDriver.runUntilStarted(ModifyPwdActivity.class, 500));

        info.findViewById(R.id.btn_switch_account).performClick();
        Intent login = AppDriver.runUntilStarted(LoginActivity.class, 500);
        // The default of true means the assertion passes only when the extra is present and false.
        assertFalse(login.getBooleanExtra("fromBoot", true));
        assertTrue(PrefsUtil.getBoolean("manual_logout", false));
        // The server drops the token asynchronously after the switch, so this is polled rather
        // than asserted at once.
        waitFor(() -> !server.state.tokens.containsKey(token.access_token));
    }

    @Test
    public void olderAccountPageAndProviderPageShowTheServiceProvider() throws Exception {
        Session.login(server, "lisi", "abc123");
        View account = AppDriver.start(AccountActivity.class, new Intent()).get().getWindow().getDecorView();
        View provider = AppDriver.start(AccountInfoActivity.class, new Intent()).get().getWindow().getDecorView();
        for (View page : new View[]{account, provider}) {
            // Both pages read the service provider fields from the token the login stored in
            // AllOnlineApp.sToken.
            assertEquals(AllOnlineApp.sToken.sp_name, text(page, R.id.tv_sp_name));
            assertEquals(AllOnlineApp.sToken.sp_phone, text(page, R.id.tv_sp_phone));
            assertEquals(AllOnlineApp.sToken.sp_addr, text(page, R.id.tv_sp_addr));
        }
        assertEquals("李四", text(account, R.id.tv_name));
        account.findViewById(R.id.ll_pwd_change).performClick();
        assertNotNull(AppDriver.runUntilStarted(ModifyPwdActivity.class, 500));
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void accountSettingsListUnbindsTheQqItWasLoggedInWith() throws Exception {
        Session.login(server, "zhangsan", "123456");
        qqSession("zhangsan", "qq-open-9", "小张");
        CaronlineAccountSettingActivity settings = AppDriver.start(CaronlineAccountSettingActivity.class, new Intent()).get();
        ListView list = settings.findViewById(android.R.id.list);
        // Row titles are the zh-rCN strings, which the Config qualifier on this test selects.
        assertEquals("zhangsan", text(row(list, "账号"), R.id.account_setting_desc));
        assertEquals("张三", text(row(list, "名称"), R.id.account_setting_desc));
        row(list, "修改密码").performClick();
        assertNotNull(AppDriver.runUntilStarted(ModifyPwdActivity.class, 500));

        // The unbind row's title carries the nickname from qqSession in parentheses.
        row(list, "解除QQ号（小张）的绑定").performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The longer wait covers the server round trip that happens before BootActivity starts;
        // start_program defaults to true, so false must have been put in the intent.
        Intent boot = AppDriver.runUntilStarted(BootActivity.class, 5000);
        assertFalse(boot.getBooleanExtra("start_program", true));
        assertNull(server.state.accounts.get("zhangsan").qqOpenId);
        assertEquals(settings.getString(R.string.toast_unbind_qq_success), toast());
    }

    @Test
    public void switchingAccountLogsOutOfTheServerTheCommunityAndTheIm() throws Exception {
        // Clears IM state left by other tests, so the connection and logout checks below see only
        // this login.
        IMEngine.reset();
        Token token = Session.login(server, "lisi", "abc123");
        // lisi's community login, and with it the IM's, as the community tab makes them
        AppDriver.start(TabCommunityActivity.class, new Intent());
        // The ticket is read after the IM connects and before the switch, because the switch logs
        // the community user out.
        waitFor(() -> GMClient.getInstance().isConnected());
        String ticket = AllOnlineApp.getCommunityUser().getTicket();

        ListView list = AppDriver.start(CaronlineAccountSettingActivity.class, new Intent()).get()
                .findViewById(android.R.id.list);
        row(list, "切换账号").performClick();
        assertNotNull(AppDriver.runUntilStarted(LoginActivity.class, 500));
        // These effects happen on the click, while the server token and the community logout
        // follow asynchronously and are polled below.
        assertEquals("", AllOnlineApp.sAccount);
        assertTrue(PrefsUtil.getBoolean("manual_logout", false));
        assertFalse(GMClient.getInstance().isLoggedInBefore());
        assertFalse(AllOnlineApp.getCommunityUser().isLogin());
        waitFor(() -> !server.state.tokens.containsKey(token.access_token)
                && server.account.communityLogouts.contains(ticket));
    }

    @Test
    public void theTrialAccountMayNotChangeItsPassword() throws Exception {
        Session.login(server, "体验用户", "");
        // An empty password is passed for the trial account; both password entry points refuse it
        // with the modify_warm toast.
        AccountCustomerInfoActivity info = AppDriver.start(AccountCustomerInfoActivity.class, new Intent()).get();
        info.findViewById(R.id.tv_name_layout).performClick();
        assertEquals(info.getString(R.string.modify_warm), toast());
        ListView list = AppDriver.start(CaronlineAccountSettingActivity.class, new Intent()).get()
                .findViewById(android.R.id.list);
        // The toast record is reset so the next check cannot pass on the toast from the info
        // screen.
        ShadowToast.reset();
        row(list, "修改密码").performClick();
        assertEquals(info.getString(R.string.modify_warm), toast());
        // A null within the wait means no ModifyPwdActivity was started.
        assertNull(AppDriver.runUntilStarted(ModifyPwdActivity.class, 100));
        row(list, "切换账号").performClick();
        // Switching from the trial account leaves manual_logout false.
        assertFalse(PrefsUtil.getBoolean("manual_logout", false));
    }

    /** zhangsan's devices as the server lists them. */
    @SuppressWarnings("unchecked")
    private static List<Device> devices(Token token) throws Exception {
        // Calls ActivityService directly rather than through a screen: a callback is registered,
        // the request is sent, and the answer is awaited.
        ActivityService service = ActivityService.getInstance(RuntimeEnvironment.getApplication());
        // A one-element array lets the lambda hand the result out, since a lambda cannot assign a
        // local variable.
        Result[] answer = new Result[1];
        ActivityService.RequestCallback callback = (id, result) -> answer[0] = result;
        service.addCallback(callback);
        service.getSubAccounts(0, token.access_token, "zhangsan", "zhangsan");
        waitFor(() -> answer[0] != null);
        // Removing the callback keeps it from catching answers to later requests.
        service.removeCallback(callback);
        // The answer's mResult is a HashMap whose devices entry holds the device list.
        return (List<Device>) ((HashMap<String, Object>) answer[0].mResult).get("devices");
    }

    /**
     * Returns right after the save click without waiting, so each caller chooses what to wait for:
     * finishing, a toast, or nothing.
     */
    private static DeviceInfoUpdateActivity edit(Device device, int type, String value) {
        DeviceInfoUpdateActivity screen = AppDriver.start(DeviceInfoUpdateActivity.class, new Intent()
                .putExtra(DeviceInfoUpdateActivity.DEVICE_KEY, device).putExtra(DeviceInfoUpdateActivity.TYPE_KEY, type)).get();
        ((TextView) screen.findViewById(R.id.editTextView)).setText(value);
        screen.findViewById(R.id.textViewSave).performClick();
        return screen;
    }

    @Test
    public void eachDeviceFieldIsSavedAndTheServerReturnsIt() throws Exception {
        Token token = Session.login(server, "zhangsan", "123456");
        Device device = devices(token).get(1);
        String[] values = {"张三的冷藏车", "粤B2888", "13912345678", "0755-88880001", "张小三", "每周一保养"};
        // The type index runs in the same order as the values and got arrays. For example, type 2
        // saves 13912345678, which must come back as saved.phone.
        for (int type = 0; type < values.length; type++) {
            DeviceInfoUpdateActivity screen = edit(device, type, values[type]);
            waitFor(screen::isFinishing);
            assertEquals(screen.getString(R.string.update_ok), toast());
            // Each later edit starts from the device as the previous save left it in
            // AllOnlineApp.allDevice, not from the copy first fetched.
            device = AllOnlineApp.allDevice;
        }
        Device saved = devices(token).get(1);
        String[] got = {saved.name, saved.number, saved.phone, saved.tel, saved.owner, saved.deviceremark};
        for (int i = 0; i < values.length; i++) {
            assertEquals(values[i], got[i]);
        }
    }

    @Test
    public void aWrongPhoneIsRefusedAndAnUnchangedValueSendsNothing() throws Exception {
        Token token = Session.login(server, "zhangsan", "123456");
        Device device = devices(token).get(0);
        // 12345 is refused on the phone with a toast, and the screen stays open.
        DeviceInfoUpdateActivity screen = edit(device, DeviceInfoUpdateActivity.TYPE_PHONE, "12345");
        assertEquals("请输入正确的SIM卡号", toast());
        assertFalse(screen.isFinishing());
        // Saving the name unchanged finishes at once; isModifyDevice stays false and the server's
        // phone is untouched, so no update was sent.
        assertTrue(edit(device, DeviceInfoUpdateActivity.TYPE_NAME, device.name).isFinishing());
        assertFalse(AllOnlineApp.isModifyDevice);
        assertEquals("13900000201", server.state.devices.get(device.imei).phone);

        // a save the server refuses, saved again with the same text, is sent again
        synchronized (server.state) {
            server.state.tokens.remove(token.access_token);
        }
        DeviceInfoUpdateActivity refused = edit(device, DeviceInfoUpdateActivity.TYPE_OWNER, "张小三");
        // Without the token the server refuses the save, and the screen shows update_fail and
        // stays open.
        waitFor(() -> toast().equals(refused.getString(R.string.update_fail)));
        synchronized (server.state) {
            server.state.tokens.put(token.access_token, "zhangsan");
        }
        // The same text is saved again after a refusal and this time reaches the server, so a
        // refused value is not treated as unchanged.
        refused.findViewById(R.id.textViewSave).performClick();
        waitFor(refused::isFinishing);
        assertEquals("张小三", server.state.devices.get(device.imei).owner);
    }

    @Test
    public void aPhoneNumberIsBoundWithItsSmsCode() throws Exception {
        Session.login(server, "lisi", "abc123");
        BindPhoneNumActivity bind = AppDriver.start(BindPhoneNumActivity.class, new Intent().putExtra("account", "lisi")).get();
        View form = bind.getWindow().getDecorView();
        AppDriver.enter(form, R.id.btn_get_code, R.id.bind_phone_et, "139123");
        // The six-digit number 139123 is refused before any request is made.
        assertEquals(bind.getString(R.string.bind_phone_wrong), toast());
        AppDriver.enter(form, R.id.btn_get_code, R.id.bind_phone_et, "13912340000");
        waitFor(() -> toast().startsWith("验证码已发送到 13912340000"));
        // The code is read from the server's record of the SMS it sent to that number.
        AppDriver.enter(form, R.id.bind_confirm_btn, R.id.bind_code_et, server.signIn.sms.get("13912340000"));
        waitFor(bind::isFinishing);
        assertEquals("13912340000", server.account.phones.get("lisi"));
    }
}
