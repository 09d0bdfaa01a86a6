/*
 * Robolectric tests that drive the about, feedback and web screens against the inherited server
 * and check both what the screens show and what the server recorded. Each test first sets the
 * shared state a screen reads, such as the login, preferences and AllOnlineApp statics. It then
 * starts activities through AppDriver and polls with waitFor for answers that arrive on other
 * threads. The small helpers turn views, the clipboard and raw HTTP bodies into plain strings, so
 * every assertion is a string or count comparison.
 */
package com.quavivio.app.all.activity;

import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.AppDriver;
import com.quavivio.app.all.R;
import com.quavivio.app.all.StandInTest;
import com.quavivio.app.all.log.AppLogger;
import com.quavivio.app.all.service.CheckVersionService;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static com.quavivio.app.all.activity.Session.toast;
import static com.quavivio.app.all.activity.Session.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The about page and feedback (the monitor's menu opens them) and the web screens. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest extends StandInTest {

    /**
     * AppDriver.start returns a handle whose get() yields the started activity; the empty intent
     * carries no extras, so the screen shows only what the shared state gives it.
     */
    private static AboutActivity openAbout() {
        return AppDriver.start(AboutActivity.class, new Intent()).get();
    }

    /**
     * If the id is not in the tree, findViewById returns null and the cast call fails with a
     * NullPointerException, so a missing view shows up as a test error rather than a wrong value.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Returns null when nothing has been copied, which lets a test assert that a click copied
     * nothing; only the first clip item's text is read.
     */
    private static String clipboard() {
        ClipboardManager c = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        return c.hasPrimaryClip() ? c.getPrimaryClip().getItemAt(0).getText().toString() : null;
    }

    /** The version check as BootActivity starts it. */
    private static void checkVersion() throws Exception {
        // Clearing the field first makes the wait below stop on this check's answer, not on one
        // left by an earlier call.
        AllOnlineApp.gUpdateInfo = null;
        CheckVersionService.startCheck(RuntimeEnvironment.getApplication());
        // Blocks until CheckVersionService has stored an answer, so the about screen opened next
        // reads a filled gUpdateInfo.
        waitFor(() -> AllOnlineApp.gUpdateInfo != null);
    }

    @Test
    public void aboutShowsTheVersionCopiesTheIdsDownloadsTheUpdateAndUploadsTheLog() throws Exception {
        // The push id is saved before the screen opens so the layoutLine click has something to
        // copy; commit writes synchronously, so the value is already there when the screen reads
        // it.
        RuntimeEnvironment.getApplication().getSharedPreferences("GPNS_REG_ID", Context.MODE_PRIVATE).edit()
                .putString("GPNS_REG_ID", "gpns-7788").commit();
        Session.login(server, "lisi", "abc123");
        checkVersion();
        AboutActivity about = openAbout();
        assertEquals("2.0.0", text(about.getWindow().getDecorView(), R.id.version));
        assertEquals("2026-12-14", text(about.getWindow().getDecorView(), R.id.date));
        // The label is the download prompt string followed by the version the check returned, for
        // example the prompt text plus 2.1.0.
        assertEquals(about.getString(R.string.download_new_version_text) + "2.1.0",
                text(about.getWindow().getDecorView(), R.id.new_version));

        // Three copy gestures: a click on layoutLine copies the saved push id, a long click on
        // tve_qq2 copies that number and toasts, and a click on wechat_ll copies the service name.
        about.findViewById(R.id.layoutLine).performClick();
        assertEquals("gpns-7788", clipboard());
        about.findViewById(R.id.tve_qq2).performLongClick();
        assertEquals("100000002", clipboard());
        assertEquals("100000002已被复制到剪切板", toast());
        about.findViewById(R.id.wechat_ll).performClick();
        assertEquals("车辆定位服务", clipboard());

        // This log line is the marker searched for in the upload, proving the upload carries
        // recent AppLogger output.
        AppLogger.d("定位刷新超时: 868120000000301");
        about.findViewById(R.id.log_layout).performClick();
        waitFor(() -> toast().equals(about.getString(R.string.upload_log_success)));
        // Index 0 is this upload, because nothing else in this test uploads before it.
        JsonObject log = server.account.logs.get(0);
        assertEquals("lisi", log.get("account").getAsString());
        assertTrue(log.get("log").getAsString().contains("定位刷新超时: 868120000000301"));

        // on mobile data the download waits for the user's consent
        about.findViewById(R.id.new_version).performClick();
        // Confirming finishes the about screen and queues exactly one DownloadManager request,
        // whose URI is built from the server base and the version the check returned.
        ShadowAlertDialog.getLatestDialog().getWindow().findViewById(R.id.dialog_sure).performClick();
        assertTrue(about.isFinishing());
        DownloadManager downloads = (DownloadManager) about.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        assertEquals(Uri.parse(server.base() + "files/allonline-2.1.0.apk"), shadowOf(request).getUri());
    }

    @Test
    public void aboutSaysUpToDateAndCopiesNoMissingPushId() throws Exception {
        // Making the latest version equal the installed one before the check turns the label into
        // new_version_text and disables it, so a click cannot start a download.
        server.account.latestVersion = "2.0.0";
        checkVersion();
        AboutActivity about = openAbout();
        TextView update = about.findViewById(R.id.new_version);
        assertEquals(about.getString(R.string.new_version_text), update.getText().toString());
        assertFalse(update.isEnabled());
        // No push id preference is written in this test, so the click copies nothing and shows no
        // toast.
        about.findViewById(R.id.layoutLine).performClick();
        assertNull(clipboard());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void feedbackIsSentAndTheStaffAnswerArrives() throws Exception {
        FeedbackActivity feedback = AppDriver.start(FeedbackActivity.class, new Intent()).get();
        ListView list = feedback.findViewById(R.id.fb_reply_list);
        EditText input = feedback.findViewById(R.id.fb_reply_content);
        // Text made only of spaces is not sent, and the list stays empty.
        input.setText("   ");
        feedback.findViewById(R.id.fb_send).performClick();
        assertEquals(0, list.getAdapter().getCount());

        // Each send adds the user's row at once and clears the input; the staff answer arrives
        // later as a second row named app_name that quotes the message.
        for (String message : new String[]{"轨迹回放偶尔卡顿", "地址显示不准确"}) {
            // before is a fresh local in each pass, so the lambda given to waitFor captures that
            // pass's count.
            int before = list.getAdapter().getCount();
            input.setText(message);
            feedback.findViewById(R.id.fb_send).performClick();
            assertEquals("", input.getText().toString());
            assertEquals(before + 1, list.getAdapter().getCount());
            waitFor(() -> list.getAdapter().getCount() == before + 2);
            View answer = list.getAdapter().getView(before + 1, null, list);
            assertEquals(feedback.getString(R.string.app_name), text(answer, R.id.name));
            assertTrue(text(answer, R.id.content).contains(message));
        }
        assertEquals(feedback.getString(R.string.umeng_fb_notification_ticker_text), toast());
        // Two messages and two answers make four entries in the server's only feedback thread.
        assertEquals(4, server.account.feedback.values().iterator().next().size());

        // the conversation stays on the phone
        ListView again = AppDriver.start(FeedbackActivity.class, new Intent()).get().findViewById(R.id.fb_reply_list);
        assertEquals(4, again.getAdapter().getCount());
        assertEquals("轨迹回放偶尔卡顿", text(again.getAdapter().getView(0, null, again), R.id.content));
    }

    @Test
    public void webScreensLoadTheServersPagesAndLinksGoToTheApp() throws Exception {
        // sHost points the web screens at the local server's port, so the loaded URL matches
        // server.base().
        AllOnlineApp.sHost = "127.0.0.1:" + server.port();
        WeiZhangSearchActivity weizhang = AppDriver.start(WeiZhangSearchActivity.class, new Intent()).get();
        WebView page = weizhang.findViewById(R.id.webview);
        assertEquals(server.base() + "weizhang/index.html", shadowOf(page).getLastLoadedUrl());
        // The shadow WebView does not fetch pages, so the body is read over HTTP to prove the URL
        // serves the expected page.
        assertTrue(fetch(shadowOf(page).getLastLoadedUrl()).contains("<title>车辆违章查询</title>"));
        // the engine reports the load: the waiting dialog shows until the page is there
        shadowOf(page).getWebViewClient().onPageStarted(page, server.base() + "weizhang/index.html", null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(page).getWebViewClient().onPageFinished(page, server.base() + "weizhang/index.html");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // ThirdServiceActivity takes its title from the name extra and its page from the url
        // extra.
        ThirdServiceActivity service = AppDriver.start(ThirdServiceActivity.class, new Intent()
                .putExtra("name", "车主服务").putExtra("url", server.base() + "service/index.html")).get();
        assertEquals("车主服务", text(service.getWindow().getDecorView(), R.id.title_text));
        String url = shadowOf((WebView) service.findViewById(R.id.webview)).getLastLoadedUrl();
        assertTrue(fetch(url).contains("道路救援"));

        // The same link goes to BootActivity when TabActionActivity.alive is false and straight to
        // TabActionActivity when it is true; dataUrl keeps the link either way.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("quavivio://topic/12"));
        AppDriver.start(WebAgentActivity.class, link);
        assertEquals("quavivio://topic/12", WebAgentActivity.dataUrl);
        assertTrue(AppDriver.runUntilStarted(BootActivity.class, 200) != null);
        TabActionActivity.alive = true;
        try {
            AppDriver.start(WebAgentActivity.class, link);
            assertTrue(AppDriver.runUntilStarted(TabActionActivity.class, 200) != null);
        } finally {
            TabActionActivity.alive = false;
        }
    }

    /**
     * Reads the whole body as UTF-8; try-with-resources closes the stream even if reading throws.
     */
    private static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
