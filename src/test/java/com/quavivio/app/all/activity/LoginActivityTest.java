/*
 * Drives the sign-in screen and its companion screens under Robolectric against the server held in
 * the inherited server field, then checks what the app shows and what the server, local database
 * and AllOnlineApp statics hold afterwards. A test starts a screen with AppDriver.start, fills
 * fields and presses a button with AppDriver.enter, and calls waitFor, which steps the app until a
 * toast, dialog or condition appears. Screens the app launches are not shown automatically:
 * AppDriver.runUntilStarted hands back their Intent, and the test starts that activity itself.
 * Results pass between steps through static state on AllOnlineApp and DeviceManager, so the steps
 * inside a test must keep their order.
 */
package com.quavivio.app.all.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.AppDriver;
import com.quavivio.app.all.DeviceManager;
import com.quavivio.app.all.R;
import com.quavivio.app.all.StandInTest;
import com.quavivio.app.all.bean.Account;
import com.quavivio.app.all.widget.LoadingDialog;
import com.quavivio.app.all.widget.PromptDialog;
import com.quavivio.app.framework.util.CryptoUtils2;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sign-in screen and its companions, opened as the monitor tab's login entry opens it. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends StandInTest {
    /**
     * Key handed to CryptoUtils2.decrypt to read saved passwords back; the decrypt assertions only
     * pass if it matches the key the app encrypts them with.
     */
    private static final String KEY = "PASSWORD_KEY_PLACEHOLDER";

    /** The login screen as MonitorParentFragment's login entry starts it, once the domain is known. */
    private static LoginActivity openLogin() throws Exception {
        // fromBoot=false marks the start as a direct entry rather than a boot; get() returns the
        // created activity.
        LoginActivity login = AppDriver.start(LoginActivity.class, new Intent().putExtra("fromBoot", false)).get();
        // Typing before AllOnlineApp.sHost is filled would send the sign-in to no host, so this
        // waits for it.
        waitFor(() -> !AllOnlineApp.sHost.isEmpty());
        return login;
    }

    private static void type(LoginActivity login, String account, String password) {
        // Arguments are the root view, the button to press, then field-id/text pairs; the tests
        // rely on it filling the fields before pressing the button.
        AppDriver.enter(login.getWindow().getDecorView(), R.id.btn_login, R.id.et_account, account, R.id.et_pass, password);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Steps the app at most 200 times and stops as soon as the condition holds.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            AppDriver.step();
        }
        // Checks once more, so a condition still false after 200 steps fails the test instead of
        // passing unnoticed.
        assertTrue(condition.call());
    }

    private static String toast() {
        // String.valueOf turns "no toast yet" (null) into "null", so the equals and startsWith
        // checks in waitFor return false and keep waiting instead of throwing.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    private static View dialog() {
        // Decor view of the most recent dialog, so its widgets can be found by id; this throws if
        // no dialog has been shown.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static String text(View root, int id) {
        // The cast also covers EditText fields, since EditText extends TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Starts the app with the account remembered; the start binds push, so sign-ins have the channel. */
    private static void startWithPush(String account, String password) throws Exception {
        AppDriver.saveAccount(account, password);
        AppDriver.start(BootActivity.class, null);
        assertNotNull(AppDriver.runUntilStarted(TabActionActivity.class, 15000));
        // Push counts as bound once the server maps the app's current channel id to this account.
        waitFor(() -> account.equals(server.state.gpnsBindings.get(AllOnlineApp.sChannelID)));
    }

    @Test
    public void accountLoginOpensTabHostAndRemembersTheAccount() throws Exception {
        startWithPush("zhangsan_b", "123456");
        LoginActivity login = openLogin();
        // The remembered account is already filled in when the screen opens.
        assertEquals("zhangsan_b", text(login.getWindow().getDecorView(), R.id.et_account));

        // An empty account is rejected on the device: the toast exists at once, with no waiting.
        type(login, "", "abc123");
        assertEquals(login.getString(R.string.account_not_null), toast());
        // A wrong password goes to the server, so the error toast only comes after some steps.
        type(login, "lisi", "wrong");
        waitFor(() -> toast().startsWith("用户名或密码错误"));
        type(login, "lisi", "abc123");
        assertNotNull(AppDriver.runUntilStarted(TabActionActivity.class, 10000));
        assertEquals("lisi", AllOnlineApp.sAccount);
        // The server's channel for lisi must equal the app's own, which holds only if no channel
        // error happened.
        waitFor(() -> AllOnlineApp.sChannelID.equals(server.state.channels.get("lisi")));   // no channel error
        assertEquals(1, DeviceManager.getInstance().getDeviceCount());
        assertNotNull(DeviceManager.getInstance().getDevice("868120000000301").state);
        List<Account> saved = AllOnlineApp.mDb.getAccounts();
        // Two accounts are saved, zhangsan_b from startWithPush and lisi; the newest sign-in,
        // lisi, comes first.
        assertEquals(2, saved.size());
        assertEquals("lisi", saved.get(0).account);
        // The stored password must differ from the plain text typed.
        assertFalse("abc123".equals(saved.get(0).password));

        LoginActivity again = openLogin();
        // On reopening, the saved password is read back and shown as plain text.
        assertEquals("abc123", text(again.getWindow().getDecorView(), R.id.et_pass));
        again.findViewById(R.id.cb_history).performClick();
        ListView history = again.findViewById(R.id.lv_account_history);
        assertEquals(View.VISIBLE, history.getVisibility());
        assertEquals(2, history.getAdapter().getCount());
        // Row 1 is the older entry, zhangsan_b; its delete button removes it from the database.
        history.getAdapter().getView(1, null, history).findViewById(R.id.item_btn_delete).performClick();
        assertEquals(1, AllOnlineApp.mDb.getAccounts().size());
        assertEquals("lisi", AllOnlineApp.mDb.getAccounts().get(0).account);
    }

    /** On a fresh install the trial binds no push: signing in from its banner tells no channel error and binds then. */
    @Test
    public void firstSignInFromTheTrialsBannerBindsPush() throws Exception {
        // With no saved account, boot goes straight into the trial.
        AppDriver.start(BootActivity.class, null);
        Intent trial = AppDriver.runUntilStarted(TabActionActivity.class, 15000);
        AppDriver.start(TabActionActivity.class, trial).get().findViewById(R.id.login_enter_tv).performClick();
        // The login entry's click starts LoginActivity; the test starts it from that Intent and
        // signs in.
        type(AppDriver.start(LoginActivity.class, AppDriver.runUntilStarted(LoginActivity.class, 1000)).get(), "lisi", "abc123");
        assertNotNull(AppDriver.runUntilStarted(TabActionActivity.class, 10000));
        // Exactly one alarm notice reaches lisi, which needs push to have been bound at this
        // sign-in.
        assertEquals("[李四的轿车 SOS报警]", AppDriver.notifiedAlarms(server, "lisi", "868120000000101", "868120000000301").toString());
        // Null means no toast was shown at all, so no channel error was reported.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void weakPasswordPromptChangesThePasswordAtTheServer() throws Exception {
        startWithPush("zhangsan", "123456");   // no channel error to dismiss the prompt
        LoginActivity login = openLogin();
        type(login, "zhangsan", "123456");
        // The prompt counts as ready only once its right button is visible.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof PromptDialog
                && dialog().findViewById(R.id.prompt_right_btn).getVisibility() == View.VISIBLE);
        assertEquals(login.getString(R.string.login_modify_Password), text(dialog(), R.id.prompt_line1));
        dialog().findViewById(R.id.prompt_right_btn).performClick();
        Intent toModify = AppDriver.runUntilStarted(ModifyPwdActivity.class, 1000);
        // The password screen is told it was opened from the sign-in.
        assertTrue(toModify.getBooleanExtra("fromLogin", false));

        ModifyPwdActivity modify = AppDriver.start(ModifyPwdActivity.class, toModify).get();
        View form = modify.getWindow().getDecorView();
        // The confirmation differs from the new password, so the form rejects it on the device.
        AppDriver.enter(form, R.id.btn_modify_password, R.id.et_old_password, "123456", R.id.et_new_password, "qwe789",
                R.id.et_confirm_new_password, "qwe780");
        assertEquals(modify.getString(R.string.pwd_different), toast());
        // Only the confirmation is typed again; the other fields keep what was entered before.
        AppDriver.enter(form, R.id.btn_modify_password, R.id.et_confirm_new_password, "qwe789");
        // The screen finishes once the server accepts the change.
        waitFor(modify::isFinishing);
        assertEquals("qwe789", server.state.accounts.get("zhangsan").password);
        // The local copy is updated as well and stays encrypted.
        assertEquals("qwe789", new CryptoUtils2().decrypt(KEY, AllOnlineApp.mDb.getAccounts().get(0).password));

        // Results are not delivered automatically here, so the test hands the password screen's
        // result back to the login, which then goes on into the tab host.
        shadowOf(login).receiveResult(toModify, Activity.RESULT_OK, shadowOf(modify).getResultIntent());
        assertNotNull(AppDriver.runUntilStarted(TabActionActivity.class, 1000));
        // zhangsan's account holds three devices.
        assertEquals(3, DeviceManager.getInstance().getDeviceCount());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void qqLoginIsNotAvailableAndBindsAPhoneOnceAuthorized() throws Exception {
        LoginActivity login = openLogin();
        // The QQ button is shown under the zh-rCN locale set on this test.
        assertEquals(View.VISIBLE, login.findViewById(R.id.qq_login).getVisibility());
        login.findViewById(R.id.qq_login).performClick();
        // A click alone leaves the screen open; authorization arrives through the listener below.
        assertFalse(login.isFinishing());

        // QQ's answer to an authorization, as its SDK would hand it over
        JSONObject auth = new JSONObject().put("openid", "qq-open-7").put("access_token", "at-7").put("expires_in", "7776000");
        // Each row holds a phone, a code and the expected toast prefix: the first phone has ten
        // digits and is rejected, and the second has eleven and an empty code, so the server sends
        // a code to it.
        String[][] tries = {{"1391234567", "", "手机号格式不正确"}, {"13912345678", "", "验证码已发送到 13912345678"}};
        for (String[] t : tries) {
            // The listener is called directly, as the SDK would call it; each try needs a fresh
            // authorization to open the binding dialog again.
            login.qqLoginListener.onComplete(auth);
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof LoadingDialog && ShadowDialog.getLatestDialog().isShowing());
            AppDriver.enter(dialog(), R.id.bind_confirm_btn, R.id.bind_phone_et, t[0], R.id.bind_code_et, t[1]);
            waitFor(() -> toast().startsWith(t[2]));
        }
        login.qqLoginListener.onComplete(auth);
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing());
        AppDriver.enter(dialog(), R.id.bind_confirm_btn, R.id.bind_phone_et, "13912345678", R.id.bind_code_et,
                server.signIn.sms.get("13912345678"));
        assertNotNull(AppDriver.runUntilStarted(TabActionActivity.class, 10000));
        assertEquals("13912345678", AllOnlineApp.sAccount);
        assertTrue(AllOnlineApp.isFromQqLogin);
        assertEquals("qq-open-7", server.state.accounts.get("13912345678").qqOpenId);
        // A QQ sign-in saves no account in the local database.
        assertEquals(0, AllOnlineApp.mDb.getAccounts().size());
    }

    @Test
    public void forgottenPasswordIsResetWithTheSmsCode() throws Exception {
        // lisi is remembered, yet the reset below uses whatever account is typed.
        AppDriver.saveAccount("lisi", "abc123");   // remembered; the account typed is the one reset
        LoginActivity login = openLogin();
        ((EditText) login.findViewById(R.id.et_account)).setText("nobody");
        askReset(login);
        // An unknown account gets a toast naming it, and no reset screen opens.
        waitFor(() -> toast().startsWith("账号不存在: nobody"));
        ((EditText) login.findViewById(R.id.et_account)).setText("zhangsan_a");
        askReset(login);
        Intent toReset = AppDriver.runUntilStarted(ResetPswdActivity.class, 5000);
        // The typed account is passed on to the reset screen.
        assertEquals("zhangsan_a", toReset.getStringExtra("account"));

        ResetPswdActivity reset = AppDriver.start(ResetPswdActivity.class, toReset).get();
        // sendtip becomes visible once the code has been sent.
        waitFor(() -> reset.findViewById(R.id.sendtip).getVisibility() == View.VISIBLE);
        String code = server.signIn.sms.get("zhangsan_a");
        View form = reset.getWindow().getDecorView();
        AppDriver.enter(form, R.id.btn_confirm_password, R.id.et_validate_number, code, R.id.et_confirm_password, "newpass1",
                R.id.et_reconfirm_password, "newpass2");
        assertEquals(reset.getString(R.string.pwd_different), toast());
        // Picks a code certain to be wrong: "000000", or "1" if the real code happens to be
        // "000000"; the second new password is corrected at the same time.
        AppDriver.enter(form, R.id.btn_confirm_password, R.id.et_validate_number, code.equals("000000") ? "1" : "000000",
                R.id.et_reconfirm_password, "newpass1");
        waitFor(() -> toast().equals("验证码错误"));
        // Only the code is typed again; both new passwords already match.
        AppDriver.enter(form, R.id.btn_confirm_password, R.id.et_validate_number, code);
        waitFor(() -> toast().equals(reset.getString(R.string.reset_pwd_ok)));
        assertEquals("newpass1", server.state.accounts.get("zhangsan_a").password);

        // The login screen is still open behind the reset, and the new password signs in.
        type(login, "zhangsan_a", "newpass1");
        assertNotNull(AppDriver.runUntilStarted(TabActionActivity.class, 10000));
        assertEquals(2, DeviceManager.getInstance().getDeviceCount());
    }

    /** "登录遇到问题？", then the forgot-password line of the prompt. */
    private static void askReset(LoginActivity login) {
        login.findViewById(R.id.login_problem).performClick();
        dialog().findViewById(R.id.prompt_line2).performClick();
    }

    @Test
    public void leavingLoginEntersTheTrialAccount() throws Exception {
        // Back on the login screen asks for confirmation in a dialog; its positive button enters
        // the trial.
        openLogin().onBackPressed();
        dialog().findViewById(R.id.common_dialog_positive).performClick();
        assertNotNull(AppDriver.runUntilStarted(TabActionActivity.class, 10000));
        assertEquals("体验用户", AllOnlineApp.sAccount);
        // The trial account has four devices and saves no account locally.
        assertEquals(4, DeviceManager.getInstance().getDeviceCount());
        assertEquals(0, AllOnlineApp.mDb.getAccounts().size());
    }

    @Test
    public void hiddenTesterLoginListsEachSavedUserOnce() throws Exception {
        View logo = openLogin().findViewById(R.id.submit_pic);
        // A long click followed by five clicks on the logo opens the tester sign-in.
        logo.performLongClick();
        for (int i = 0; i < 5; i++) {
            logo.performClick();
        }
        Intent toInner = AppDriver.runUntilStarted(LogInInnerActivity.class, 1000);
        View inner = AppDriver.start(LogInInnerActivity.class, toInner).get().getWindow().getDecorView();
        // The confirm button stays disabled while the fields are empty.
        assertFalse(inner.findViewById(R.id.login_confirm).isEnabled());
        AppDriver.enter(inner, R.id.login_confirm, R.id.login_name, "zhangsan_b", R.id.login_code, "bad");
        waitFor(() -> toast().equals("登录失败，请重试"));
        AppDriver.enter(inner, R.id.login_confirm, R.id.login_code, "123456");
        assertNotNull(AppDriver.runUntilStarted(TabActionActivity.class, 10000));
        assertEquals("102", AllOnlineApp.getCommunityUser().getUid());

        // Each sign-in reopens the tester screen from the same Intent; zhangsan_b signs in a
        // second time here.
        for (String[] user : new String[][]{{"zhangsan_b", "123456"}, {"lisi", "abc123"}}) {
            AppDriver.enter(AppDriver.start(LogInInnerActivity.class, toInner).get().getWindow().getDecorView(),
                    R.id.login_confirm, R.id.login_name, user[0], R.id.login_code, user[1]);
            assertNotNull(AppDriver.runUntilStarted(TabActionActivity.class, 10000));
        }
        AppDriver.start(LogInInnerActivity.class, toInner).get().findViewById(R.id.actionbar_right).performClick();
        ListView users = dialog().findViewById(R.id.listView_uers);
        assertEquals(2, users.getAdapter().getCount());
        // Newest sign-in first, and zhangsan_b appears only once although it signed in twice.
        assertEquals("lisi", text(users.getAdapter().getView(0, null, users), R.id.textViewName));
        assertEquals("zhangsan_b", text(users.getAdapter().getView(1, null, users), R.id.textViewName));
        // the codes are kept encrypted, and a saved user picked signs in again with its own
        assertEquals("abc123", new CryptoUtils2().decrypt("PASSWORD_KEY_PLACEHOLDER", AllOnlineApp.mApp
                .getSharedPreferences("inner_user", 0).getString("user_pwd1", "")));
        // With the user cleared first, the isLogin check below proves the picked row signed in
        // again.
        AllOnlineApp.setCommunityUser(null);
        // Row 0 is lisi.
        users.performItemClick(null, 0, 0);
        assertNotNull(AppDriver.runUntilStarted(TabActionActivity.class, 10000));
        assertTrue(AllOnlineApp.getCommunityUser().isLogin());
    }

    @Test
    public void newUserGuideAndDisclaimerLoadTheServersPages() throws Exception {
        openLogin().findViewById(R.id.login_problem).performClick();
        dialog().findViewById(R.id.prompt_line1).performClick();
        Intent toGuide = AppDriver.runUntilStarted(NewUserIndicationActivity.class, 1000);
        NewUserIndicationActivity guide = AppDriver.start(NewUserIndicationActivity.class, toGuide).get();
        String url = shadowOf((WebView) guide.findViewById(R.id.webview)).getLastLoadedUrl();
        // The guide loads its page from the server's base address.
        assertEquals(server.base() + "newuser/index.html", url);
        // Fetching the URL confirms the server really serves a page with that title.
        assertTrue(fetch(url).contains("<title>新手指引</title>"));

        DisclaimerActivity disclaimer = AppDriver.start(DisclaimerActivity.class, new Intent()).get();
        WebView web = disclaimer.findViewById(R.id.webViewDisclaimer);
        url = shadowOf(web).getLastLoadedUrl();
        assertEquals(server.base() + "statement/index.html", url);
        String page = fetch(url);
        // the engine reports the page's title
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, page.substring(page.indexOf("<title>") + 7, page.indexOf("</title>")));
        assertEquals("免责声明", text(disclaimer.getWindow().getDecorView(), R.id.actionbar_title));
    }

    private static String fetch(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // A status other than 200 fails the test before the body is read.
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
