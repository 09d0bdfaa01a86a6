/*
 * Robolectric tests drive the messages tab when the app uses the GM IM. Each test resets IMEngine,
 * selects IM_GM, and starts the app through BootActivity, the tab host and the community tab until
 * GMClient connects. Messages are injected with IMServer.speak(room, sender, text), and the
 * results are read back from adapters, started intents, toasts and notifications. Every screen a
 * test opens is recorded in the static screens list, so tearDown can destroy them before logging
 * out. waitFor advances the app with AppDriver.step rather than sleeping, and HxMessagesTest
 * reuses opened, screens, text and waitFor.
 */
package com.quavivio.app.all.tabinfo;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.quavivio.app.all.AppDriver;
import com.quavivio.app.all.R;
import com.quavivio.app.all.StandInTest;
import com.quavivio.app.all.activity.AccountActivityTest;
import com.quavivio.app.all.activity.BootActivity;
import com.quavivio.app.all.activity.CaronlineAccountSettingActivity;
import com.quavivio.app.all.activity.LoginActivity;
import com.quavivio.app.all.activity.TabActionActivity;
import com.quavivio.app.all.activity.TabCommunityActivity;
import com.quavivio.app.all.activity.TabMineActivity;
import com.quavivio.app.all.activity.TabMineTest;
import com.quavivio.app.all.ui.im.GmChatSettingsActivity;
import com.quavivio.app.all.ui.im.GmSelectAtUserActivity;
import com.quavivio.app.all.ui.im.GmSelectUserActivity;
import com.quavivio.app.all.widget.SideBar;
import com.quavivio.app.util.ConfigUtils;

import net.garroria.im.chat.GMClient;
import net.garroria.im.standin.IMEngine;
import net.garroria.im.standin.IMServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The messages tab on the GM IM, as lisi who started the app: rooms, a room's chat, its settings and the @ picker. */
@RunWith(RobolectricTestRunner.class)
public class GmMessagesTest extends StandInTest {
    /**
     * Shared by logIn, openMessagesTab and the tests. The account-switching test reassigns it
     * after signing in again, because the new sign-in opens a new tab host.
     */
    static TabActionActivity host;

    @Before
    public void logIn() throws Exception {
        // The engine is reset and the IM type chosen before startApp, so the sign-in that follows
        // runs on the GM IM from a clean state.
        IMEngine.reset();
        ConfigUtils.imType = ConfigUtils.IM_GM;
        host = startApp("lisi", "abc123");
    }

    /**
     * Starts the app with a remembered account as a user does: BootActivity logs it in and opens
     * the tab host, whose community tab logs in to the community and with it to the IM.
     */
    public static TabActionActivity startApp(String account, String password) throws Exception {
        // BootActivity starts with a null intent; its controller goes into screens, so it is
        // destroyed like any other screen.
        AppDriver.saveAccount(account, password);
        opened(AppDriver.start(BootActivity.class, null));
        return openCommunity();
    }

    /** The tab host a sign-in opens, and its community tab, which logs in to the community and with it to the IM. */
    static TabActionActivity openCommunity() throws Exception {
        // runUntilStarted returns the intent the app used to start the tab host, within a limit of
        // 15000. Replaying that intent keeps the extras the boot flow put in.
        TabActionActivity tabs = opened(AppDriver.start(TabActionActivity.class,
                AppDriver.runUntilStarted(TabActionActivity.class, 15000))).get();
        // The community tab's click starts TabCommunityActivity, which is caught the same way
        // within 2000 and recorded.
        tabs.findViewById(R.id.tab_community).performClick();
        opened(AppDriver.start(TabCommunityActivity.class, AppDriver.runUntilStarted(TabCommunityActivity.class, 2000)));
        // The method returns only once GMClient is connected, so tests can speak in rooms straight
        // away.
        waitFor(() -> GMClient.getInstance().isConnected());
        return tabs;
    }

    @After
    public void tearDown() throws Exception {
        // Screens are destroyed before the logout, so their listeners are gone before the client
        // disconnects.
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        // The list is static and outlives the test, so it must be emptied or the next tearDown
        // would destroy these controllers again.
        screens.clear();
        GMClient.getInstance().logout(true);
        // Waiting for the disconnect means the next test's sign-in always starts from a
        // disconnected client.
        waitFor(() -> !GMClient.getInstance().isConnected());
    }

    /**
     * Steps the app at most 100 times and stops early once the condition holds. The final assert
     * evaluates the condition once more and fails the test if it never became true.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            AppDriver.step();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The activity the screen started last, started in turn. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // Each call consumes the next started intent, so two calls in a row see two different
        // starts. A null means nothing was started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return opened(AppDriver.start(type, intent)).get();
    }

    /** The screens a test opened, closed after it so that their listeners leave with them. */
    public static final List<ActivityController<?>> screens = new ArrayList<>();

    static <T extends Activity> ActivityController<T> opened(ActivityController<T> screen) {
        // Returns the same controller, so registering can be wrapped around AppDriver.start
        // inline.
        screens.add(screen);
        return screen;
    }

    /**
     * Measures with EXACTLY specs and lays the view out at the origin, so getFirstVisiblePosition
     * and the side bar's touch coordinates are computed against a definite size.
     */
    static void layout(View v, int width, int height) {
        v.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, width, height);
    }

    static String text(ListAdapter adapter, ListView list, int position, int id) {
        // A fresh row is built with getView and a null convertView, so the read does not depend on
        // which rows the list has laid out.
        return ((TextView) adapter.getView(position, null, list).findViewById(id)).getText().toString();
    }

    /** The messages tab of the tab host, with the rooms listed and named. */
    static ActivityController<GMTabInfoActivity> openMessagesTab(int rooms) throws InterruptedException {
        // The tab's click starts GMTabInfoActivity, which is built and set up directly with
        // Robolectric instead of AppDriver.
        host.findViewById(R.id.tab_info).performClick();
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(GMTabInfoActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<GMTabInfoActivity> info = Robolectric.buildActivity(GMTabInfoActivity.class, intent).setup();
        ListView list = info.get().findViewById(R.id.conversation_list);
        // Ready means exactly the expected number of rows, each with a resolved name.
        waitFor(() -> {
            if (list.getAdapter().getCount() != rooms) {
                return false;
            }
            for (int i = 0; i < rooms; i++) {
                // A name made only of digits counts as not yet named, so the wait continues until
                // every row shows a non-numeric name.
                if (text(list.getAdapter(), list, i, R.id.conv_name).matches("\\d+")) {
                    return false;
                }
            }
            return true;
        });
        return opened(info);
    }

    @Test
    public void roomsListedThenChatSendsAndReadClearsCountThenDelete() throws Exception {
        // Two messages in room 5608, then one in 5609 after more than a second, so 5609's last
        // message is strictly later. The newer room sorts first: row 0 has 1 unread and row 1 has
        // 2.
        IMServer.get().speak(5608, 10002, "前面堵车");
        IMServer.get().speak(5608, 10002, "绕行滨海大道");
        Thread.sleep(1100);
        IMServer.get().speak(5609, 10004, "周末出发");
        ActivityController<GMTabInfoActivity> tab = openMessagesTab(2);
        GMTabInfoActivity info = tab.get();
        ListView list = info.findViewById(R.id.conversation_list);
        ListAdapter rows = list.getAdapter();
        assertEquals("南山自驾游", text(rows, list, 0, R.id.conv_name));
        assertEquals("周末出发", text(rows, list, 0, R.id.conv_message));
        assertEquals("1", text(rows, list, 0, R.id.conv_unread));
        assertEquals("车友交流群", text(rows, list, 1, R.id.conv_name));
        assertEquals("绕行滨海大道", text(rows, list, 1, R.id.conv_message));
        assertEquals("2", text(rows, list, 1, R.id.conv_unread));

        list.performItemClick(rows.getView(1, null, list), 1, 1);
        tab.pause();
        GMChatActivity chat = next(info, GMChatActivity.class);
        assertEquals("车友交流群", ((TextView) chat.findViewById(R.id.header_title)).getText().toString());
        ListView messages = ((PullToRefreshListView) chat.findViewById(R.id.chat_list)).getRefreshableView();
        ListAdapter chatRows = ((HeaderViewListAdapter) messages.getAdapter()).getWrappedAdapter();
        // Waits for the two earlier messages to load into the chat, with the first sender's
        // nickname shown on row 0.
        waitFor(() -> chatRows.getCount() == 2 && "李华".equals(text(chatRows, messages, 0, R.id.chat_nickname)));
        EditText input = chat.findViewById(R.id.chat_input);
        input.setText("   ");
        chat.findViewById(R.id.chat_send).performClick();
        input.setText("收到，谢谢");
        chat.findViewById(R.id.chat_send).performClick();
        waitFor(() -> chatRows.getCount() == 3);
        assertEquals("收到，谢谢", text(chatRows, messages, 2, R.id.chat_content));
        assertEquals("绕行滨海大道", text(chatRows, messages, 1, R.id.chat_content));
        IMServer.get().speak(5608, 10003, "不客气");   // another member answers
        // A member's message arriving while the chat is open is appended as the fourth row.
        waitFor(() -> chatRows.getCount() == 4 && "不客气".equals(text(chatRows, messages, 3, R.id.chat_content)));
        chat.finish();

        tab.resume();
        // After resuming, room 5608 holds the newest message and moves to row 0. Its unread badge
        // is GONE, because the messages were read in the chat.
        waitFor(() -> "不客气".equals(text(list.getAdapter(), list, 0, R.id.conv_message))   // read in the chat: no count
                && list.getAdapter().getView(0, null, list).findViewById(R.id.conv_unread).getVisibility() == View.GONE);

        // The long-click goes to row 1, which is now the other room. The menu's single item
        // deletes it, leaving one row named "车友交流群".
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        Dialog menu = ShadowDialog.getLatestDialog();
        ((TextView) menu.findViewById(R.id.popup_menu_item)).performClick();
        assertEquals("已删除", ShadowToast.getTextOfLatestToast());
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("车友交流群", text(list.getAdapter(), list, 0, R.id.conv_name));
    }

    @Test
    public void aMessageArrivingWhileTheTabIsOpenRefreshesTheList() throws Exception {
        // One room with one unread message before the tab opens.
        IMServer.get().speak(5608, 10002, "有人吗");
        ListView list = openMessagesTab(1).get().findViewById(R.id.conversation_list);
        assertEquals("1", text(list.getAdapter(), list, 0, R.id.conv_unread));

        // 5609 speaks before 5608, so 5608's "在的" is the newest. 5608 moves to row 0 with 2
        // unread, and the new room 5609 takes row 1 with 1.
        IMServer.get().speak(5609, 10004, "出发了");
        IMServer.get().speak(5608, 10002, "在的");
        waitFor(() -> list.getAdapter().getCount() == 2 && "在的".equals(text(list.getAdapter(), list, 0, R.id.conv_message)));
        assertEquals("2", text(list.getAdapter(), list, 0, R.id.conv_unread));
        waitFor(() -> "南山自驾游".equals(text(list.getAdapter(), list, 1, R.id.conv_name)));
        assertEquals("1", text(list.getAdapter(), list, 1, R.id.conv_unread));
    }

    @Test
    public void settingsShowRoomAndMembersAndAtPickerReturnsTheMemberPicked() throws Exception {
        IMServer.get().speak(5608, 10002, "大家好");
        GMTabInfoActivity info = openMessagesTab(1).get();
        ListView list = info.findViewById(R.id.conversation_list);
        // The item click passes a null view, so only the position and id reach the list's
        // listener.
        list.performItemClick(null, 0, 0);
        GMChatActivity chat = next(info, GMChatActivity.class);

        chat.findViewById(R.id.header_option).performClick();
        GmChatSettingsActivity settings = next(chat, GmChatSettingsActivity.class);
        ListView members = settings.findViewById(R.id.em_group_member_list);
        waitFor(() -> members.getAdapter() != null);
        assertEquals("车友交流群", ((TextView) settings.findViewById(R.id.em_group_name)).getText().toString());
        // Five entries; the first is the member whose manager icon is visible.
        assertEquals(5, members.getAdapter().getCount());
        assertEquals("李华", text(members.getAdapter(), members, 0, R.id.item_em_groupmember_name));
        assertEquals(View.VISIBLE, members.getAdapter().getView(0, null, members)
                .findViewById(R.id.item_em_groupmember_manager_icon).getVisibility());
        assertEquals("张伟", text(members.getAdapter(), members, 1, R.id.item_em_groupmember_name));
        assertEquals("李四", text(members.getAdapter(), members, 2, R.id.item_em_groupmember_name));
        // Clicking position 3 starts GmSelectUserActivity with the from extra set to 1, not a
        // member's page.
        members.performItemClick(null, 3, 3);
        Intent pick = shadowOf(settings).getNextStartedActivity();
        assertEquals(GmSelectUserActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals(1, pick.getIntExtra("from", 0));
        settings.finish();

        ((EditText) chat.findViewById(R.id.chat_input)).setText("@");
        GmSelectAtUserActivity at = next(chat, GmSelectAtUserActivity.class);
        StickyListHeadersListView users = at.findViewById(R.id.listViewUsers);
        waitFor(() -> users.getAdapter() != null && users.getAdapter().getCount() == 3);
        ListView rows = users.getWrappedList();
        // The list is laid out 60 high, so only its first rows fit and position 0 is first
        // visible.
        layout(rows, 300, 60);
        assertEquals(0, rows.getFirstVisiblePosition());
        SideBar bar = at.findViewById(R.id.sidrbarUser);
        layout(bar, 30, 200);
        // A touch at y 190 on the 200-high bar lands near its bottom. The bar then scrolls the
        // list, so that after the second layout position 2 is first visible.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 190, 0));
        layout(rows, 300, 60);
        assertEquals(2, rows.getFirstVisiblePosition());
        rows.performItemClick(null, 2, 2);
        assertEquals("10003", shadowOf(at).getResultIntent().getStringExtra(GmSelectAtUserActivity.EXTRA_USER_ID));
        assertEquals("张伟", shadowOf(at).getResultIntent().getStringExtra(GmSelectAtUserActivity.EXTRA_USER_NAME));
    }

    @Test
    public void aRoomMutedInItsSettingsStaysMutedAndClearAndExitLeavesItAndClosesTheChat() throws Exception {
        IMServer.get().speak(5608, 10002, "大家好");
        GMTabInfoActivity info = openMessagesTab(1).get();
        ((ListView) info.findViewById(R.id.conversation_list)).performItemClick(null, 0, 0);
        Intent room = shadowOf(info).getNextStartedActivity();
        ActivityController<GMChatActivity> open = AppDriver.start(GMChatActivity.class, room);
        GMChatActivity chat = open.get();
        chat.findViewById(R.id.header_option).performClick();
        GmChatSettingsActivity settings = next(chat, GmChatSettingsActivity.class);
        settings.findViewById(R.id.em_group_member_notify).performClick();
        // The click counts as done only once the server's own record for the room shows push
        // turned off.
        waitFor(() -> !IMServer.get().roomInfo(5608, 200, false).isPushEnable());
        settings.finish();
        open.pause().stop().destroy();   // no chat open: the muted room tells of nothing, the other room does
        IMServer.get().speak(5608, 10002, "在吗");
        IMServer.get().speak(5609, 10004, "出发了");
        // Exactly one notification is expected, counting one message, so the muted room's message
        // added nothing.
        assertEquals("1条新消息", shadowOf(AppDriver.notifications(1).get(0)).getContentText().toString());

        chat = opened(AppDriver.start(GMChatActivity.class, room)).get();
        chat.findViewById(R.id.header_option).performClick();
        GmChatSettingsActivity again = next(chat, GmChatSettingsActivity.class);
        // The reopened settings still show the room muted, so the toggle was read back from the
        // saved setting and not from the previous screen.
        assertTrue(again.<ToggleButton>findViewById(R.id.em_group_member_notify).isChecked());
        again.findViewById(R.id.em_clear_and_exit).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_ok).performClick();
        waitFor(again::isFinishing);
        // After the confirm, the settings screen finishes and the server no longer lists the
        // member in room 5608.
        assertFalse(IMServer.get().isMember(5608, 200));
        // The settings' result code is replayed into the chat, which must finish in response.
        shadowOf(chat).receiveResult(again.getIntent(), shadowOf(again).getResultCode(), null);
        assertTrue(chat.isFinishing());
    }

    @Test
    public void messagesWhileNoChatIsOpenAreNotifiedUntilTheRoomIsOpened() throws Exception {
        IMServer.get().speak(5608, 10002, "早上好");
        GMTabInfoActivity info = openMessagesTab(1).get();
        ListView list = info.findViewById(R.id.conversation_list);
        list.performItemClick(null, 0, 0);
        // The chat is opened and destroyed at once, so no chat is open while the next messages
        // arrive.
        AppDriver.start(GMChatActivity.class, shadowOf(info).getNextStartedActivity()).pause().stop().destroy();
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        IMServer.get().speak(5608, 10002, "在吗");
        IMServer.get().speak(5608, 10002, "看消息");
        // Two messages in the same room give one notification counting two.
        waitFor(() -> "2条新消息".equals(newMessages()));

        list.performItemClick(null, 0, 0);
        opened(AppDriver.start(GMChatActivity.class, shadowOf(info).getNextStartedActivity()));
        // Opening that room's chat removes the notification altogether.
        assertEquals(0, shadowOf(notifications).size());
    }

    /** The one notification's text, null when there is none. */
    static String newMessages() {
        List<android.app.Notification> shown = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Text only when exactly one notification exists: none gives null, and so does more than
        // one.
        return shown.size() == 1 ? shadowOf(shown.get(0)).getContentText().toString() : null;
    }

    /** 我的 → the account row → 切换账号 ends the notification of the user signed out; the next sign-in counts anew. */
    @Test
    public void switchingAccountEndsTheNewMessagesOfTheUserSignedOut() throws Exception {
        IMServer.get().speak(5608, 10002, "在吗");
        IMServer.get().speak(5608, 10002, "看消息");
        // Two messages give the signed-in user one notification counting two.
        waitFor(() -> "2条新消息".equals(newMessages()));
        host.findViewById(R.id.tab_mine).performClick();
        TabMineActivity mine = next(host, TabMineActivity.class);
        waitFor(() -> mine.findViewById(android.R.id.list).getVisibility() == View.VISIBLE);
        TabMineTest.row(mine, "李四").performClick();
        CaronlineAccountSettingActivity settings = next(mine, CaronlineAccountSettingActivity.class);
        AccountActivityTest.row(settings.findViewById(android.R.id.list), "切换账号").performClick();
        Intent login = AppDriver.runUntilStarted(LoginActivity.class, 500);
        // Once the account is switched and the login screen is started, that notification is gone.
        assertEquals(null, newMessages());
        AppDriver.enter(opened(AppDriver.start(LoginActivity.class, login)).get().getWindow().getDecorView(),
                R.id.btn_login, R.id.et_account, "lisi", R.id.et_pass, "abc123");
        // Signing in again opens a new tab host, so host is replaced; the count then starts again
        // at one.
        host = openCommunity();
        IMServer.get().speak(5608, 10002, "到了");
        waitFor(() -> "1条新消息".equals(newMessages()));
    }

    @Test
    public void theAtPickerOfARoomWhoseMembersAreUnknownSaysSo() throws Exception {
        // A room the server has no member information for, passed as a long under EXTRA_USER_ID.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GmSelectAtUserActivity.class)
                .putExtra(GmSelectAtUserActivity.EXTRA_USER_ID, 5609L);
        GmSelectAtUserActivity at = opened(AppDriver.start(GmSelectAtUserActivity.class, intent)).get();
        waitFor(() -> "获取群聊信息失败".equals(ShadowToast.getTextOfLatestToast()));
        // On failure the picker shows the toast and never sets an adapter.
        assertEquals(null, ((StickyListHeadersListView) at.findViewById(R.id.listViewUsers)).getAdapter());
    }
}
