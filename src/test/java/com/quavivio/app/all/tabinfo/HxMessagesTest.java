/*
 * Robolectric tests drive the messages tab when the Hyphenate IM is chosen through the im type
 * system property. That property is set before any test and restored after all of them, because
 * the app reads it when it starts. Each test resets EMServer and clears EMClient's static instance
 * by reflection. It then signs in through BootActivity and the community tab until the client
 * knows both groups. tearDown destroys the recorded screens, logs out, closes DemoDBManager's
 * database and clears the community user; openMessagesTab, chat and settings chain clicks to reach
 * each screen.
 */
package com.quavivio.app.all.tabinfo;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chatui.db.DemoDBManager;
import com.hyphenate.chatui.ui.ChatActivity;
import com.hyphenate.standin.EMServer;
import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.AppDriver;
import com.quavivio.app.all.R;
import com.quavivio.app.all.StandInTest;
import com.quavivio.app.all.activity.BootActivity;
import com.quavivio.app.all.activity.CommunityAddTopicActivity;
import com.quavivio.app.all.activity.TabActionActivity;
import com.quavivio.app.all.activity.TabCommunityActivity;
import com.quavivio.app.util.ConfigUtils;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static com.quavivio.app.all.tabinfo.GmMessagesTest.opened;
import static com.quavivio.app.all.tabinfo.GmMessagesTest.screens;
import static com.quavivio.app.all.tabinfo.GmMessagesTest.text;
import static com.quavivio.app.all.tabinfo.GmMessagesTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The messages tab on the Hyphenate IM (the build setting im.type=hyphenate): conversations, a group
 * chat, its @ picker and its settings.
 */
@RunWith(RobolectricTestRunner.class)
public class HxMessagesTest extends StandInTest {
    /**
     * The property's value before this class ran, null when it was unset.
     */
    private static String buildSetting;
    private TabActionActivity host;

    /** The Hyphenate flavour, as the build setting chooses it (read at the app's start). */
    @BeforeClass
    public static void hyphenateFlavour() {
        buildSetting = System.getProperty(ConfigUtils.IM_TYPE);
        System.setProperty(ConfigUtils.IM_TYPE, ConfigUtils.IM_HYPHENATE);
    }

    @AfterClass
    public static void restoreBuildSetting() {
        // A null earlier value means the property was unset, so it is cleared; System.setProperty
        // would throw on a null value.
        if (buildSetting == null) {
            System.clearProperty(ConfigUtils.IM_TYPE);
        } else {
            System.setProperty(ConfigUtils.IM_TYPE, buildSetting);
        }
    }

    /** zhangsan (community uid 100) starts with his remembered account; the community tab logs him in to Hyphenate. */
    @Before
    public void logIn() throws Exception {
        EMServer.reset();
        // The static instance field is set to null before BootActivity starts, so this test's
        // sign-in does not run against the object the previous test logged out.
        Field client = EMClient.class.getDeclaredField("instance"); // the phone's IM data of an earlier test goes
        client.setAccessible(true);
        client.set(null, null);
        AppDriver.saveAccount("zhangsan", "123456");
        opened(AppDriver.start(BootActivity.class, null));
        Intent tabs = AppDriver.runUntilStarted(TabActionActivity.class, 15000);
        host = opened(AppDriver.start(TabActionActivity.class, tabs)).get();
        host.findViewById(R.id.tab_community).performClick();
        opened(AppDriver.start(TabCommunityActivity.class, shadowOf(host).getNextStartedActivity()));
        // Ready only once the client holds both groups; the current user is then the community uid
        // "100".
        waitFor(() -> EMClient.getInstance().groupManager().getAllGroups().size() == 2);
        assertEquals("100", EMClient.getInstance().getCurrentUser());
    }

    @After
    public void tearDown() {
        for (org.robolectric.android.controller.ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        screens.clear();
        // Screens go first, then the logout, then the database closes. The community user is
        // cleared last, so the next sign-in sets it afresh.
        EMClient.getInstance().logout(true);
        DemoDBManager.getInstance().closeDB();
        AllOnlineApp.setCommunityUser(null);
    }

    /**
     * Unlike GmMessagesTest.next, there is no null check: if nothing was started, getComponent
     * throws a NullPointerException.
     */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return opened(AppDriver.start(type, intent)).get();
    }

    /** The messages tab of the tab host, its rows named. */
    ListView openMessagesTab(int rows, String lastName) throws InterruptedException {
        host.findViewById(R.id.tab_info).performClick();
        TabInfoActivity info = next(host, TabInfoActivity.class);
        ListView list = info.findViewById(R.id.list);
        // rows must be at least 1, since rows - 1 indexes the last row. The wait also covers names
        // that load after the count.
        waitFor(() -> list.getAdapter().getCount() == rows
                && lastName.equals(text(list.getAdapter(), list, rows - 1, R.id.conv_name)));
        return list;
    }

    /** The chat of a row, as a click opens it. */
    static ChatActivity chat(ListView list, int row) {
        list.performItemClick(null, row, row);
        // The list's context is the TabInfoActivity, so the click's started intent is read from
        // that activity's shadow.
        return next((Activity) list.getContext(), ChatActivity.class);
    }

    /** The group's settings, as the chat's title bar opens them. */
    static EmChatSettingsActivity settings(ChatActivity chat) {
        assertEquals(View.VISIBLE, chat.findViewById(R.id.right_layout).getVisibility());
        chat.findViewById(R.id.right_layout).performClick();
        // Settings are started for result, so their result code can later be replayed into the
        // chat with receiveResult.
        Intent open = shadowOf(chat).getNextStartedActivityForResult().intent;
        return opened(AppDriver.start(EmChatSettingsActivity.class, open)).get();
    }

    @Test
    public void conversationsListedThenGroupChatSendsReceivesPicksAMemberAndLeaves() throws Exception {
        // A group message in 200001, then a direct message to "100" a few milliseconds later. The
        // direct chat is therefore newer and takes row 0, and the group shows its last message as
        // "sender:text".
        EMServer.get().speak("200001", "10002", null, "周末聚会吗");
        Thread.sleep(5);
        EMServer.get().speak(null, "10004", "100", "你好");
        ListView list = openMessagesTab(2, "深圳车友会");
        ListAdapter rows = list.getAdapter();
        waitFor(() -> "刘洋".equals(text(rows, list, 0, R.id.conv_name))
                && "李华:周末聚会吗".equals(text(rows, list, 1, R.id.conv_message)));
        assertEquals("你好", text(rows, list, 0, R.id.conv_message));
        assertEquals("1", text(rows, list, 0, R.id.conv_unread));
        assertEquals("1", text(rows, list, 1, R.id.conv_unread));
        assertEquals(View.GONE, chat(list, 0).findViewById(R.id.right_layout).getVisibility()); // no settings for one user

        ChatActivity chat = chat(list, 1);
        ListView messages = chat.findViewById(R.id.message_list);
        EditText input = chat.findViewById(R.id.chat_input);
        // A single space is sent first; the count of 2 after the real send shows it added no row.
        input.setText(" ");
        chat.findViewById(R.id.chat_send).performClick();
        input.setText("好的，我报名");
        chat.findViewById(R.id.chat_send).performClick();
        assertEquals(2, messages.getAdapter().getCount());
        assertEquals("好的，我报名", text(messages.getAdapter(), messages, 1, R.id.chat_content));
        EMServer.get().speak("200001", "10003", null, "欢迎");
        waitFor(() -> messages.getAdapter().getCount() == 3);
        assertEquals("欢迎", text(messages.getAdapter(), messages, 2, R.id.chat_content));

        // Typing "@" starts the picker; its intent is kept to replay the picker's result to the
        // chat.
        input.setText("@");
        Intent pick = shadowOf(chat).getNextStartedActivity();
        EmSelectAtUserActivity at = opened(AppDriver.start(EmSelectAtUserActivity.class, pick)).get();
        StickyListHeadersListView users = at.findViewById(R.id.listViewUsers);
        waitFor(() -> users.getAdapter() != null && users.getAdapter().getCount() == 5);
        ListView userRows = users.getWrappedList();
        assertEquals("李华", text(users.getAdapter(), userRows, 0, R.id.item_em_groupmember_name));
        assertEquals("张伟", text(users.getAdapter(), userRows, 4, R.id.item_em_groupmember_name));
        userRows.performItemClick(null, 4, 4);
        Intent picked = shadowOf(at).getResultIntent();
        assertEquals("10003", picked.getStringExtra(EmSelectAtUserActivity.EXTRA_USER_ID));
        // Replaying the picked member into the chat inserts "@" plus the name plus a space into
        // the input.
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, picked);
        assertEquals("@张伟 ", input.getText().toString());

        // a member leaves in the group's settings, and the chat closes
        EmChatSettingsActivity settings = settings(chat);
        // The group id reaches the settings under the "userId" extra.
        assertEquals("200001", settings.getIntent().getStringExtra("userId"));
        settings.findViewById(R.id.em_clear_and_exit).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_ok).performClick();
        waitFor(settings::isFinishing);
        assertEquals(EmChatSettingsActivity.RESULT_EXIT, shadowOf(settings).getResultCode());
        assertFalse(EMServer.get().group("200001").members.contains("100"));
        // RESULT_EXIT, replayed into the chat, makes the chat finish.
        shadowOf(chat).receiveResult(settings.getIntent(), EmChatSettingsActivity.RESULT_EXIT, null);
        assertTrue(chat.isFinishing());
    }

    @Test
    public void aMessageArrivingWhileTheTabIsOpenRefreshesTheCount() throws Exception {
        EMServer.get().speak("200002", "10002", null, "集合");
        ListView list = openMessagesTab(1, "南山车队");
        assertEquals("1", text(list.getAdapter(), list, 0, R.id.conv_unread));
        EMServer.get().speak("200002", "10003", null, "马上到");
        // The count and the "sender:text" line are awaited separately, since the two can update at
        // different steps.
        waitFor(() -> "2".equals(text(list.getAdapter(), list, 0, R.id.conv_unread)));
        waitFor(() -> "张伟:马上到".equals(text(list.getAdapter(), list, 0, R.id.conv_message)));
    }

    @Test
    public void theTabTurnedHoldsOneConversationListThatStillShowsARoom() throws Exception {
        host.findViewById(R.id.tab_info).performClick();
        ActivityController<TabInfoActivity> tab = opened(AppDriver.start(TabInfoActivity.class,
                shadowOf(host).getNextStartedActivity()));
        // recreate rebuilds the activity as a configuration change would. Exactly one fragment
        // afterwards means the old conversation list was not added a second time.
        TabInfoActivity turned = tab.recreate().get();
        assertEquals(1, turned.getSupportFragmentManager().getFragments().size());
        EMServer.get().speak("200002", "10002", null, "集合");
        ListView list = turned.findViewById(R.id.list);
        // A room that first speaks after the rebuild still appears in the rebuilt list.
        waitFor(() -> list.getAdapter().getCount() == 1 && "南山车队".equals(text(list.getAdapter(), list, 0, R.id.conv_name)));
    }

    @Test
    public void groupSettingsOfTheOwnerShowMembersKeepMuteAndWriteToAll() throws Exception {
        EMServer.get().speak("200002", "10002", null, "集合");
        ChatActivity chat = chat(openMessagesTab(1, "南山车队"), 0);
        EmChatSettingsActivity mine = settings(chat); // zhangsan (100) owns it
        ListView members = mine.findViewById(R.id.em_group_member_list);
        // The owner's settings list four entries once loaded.
        waitFor(() -> members.getAdapter() != null && members.getAdapter().getCount() == 4);
        assertEquals("南山车队", ((TextView) mine.findViewById(R.id.em_group_name)).getText().toString());
        ToggleButton mute = mine.findViewById(R.id.em_group_member_notify);
        assertFalse(mute.isChecked());
        mute.performClick();
        // Opening settings a second time must show the toggle still checked, so the mute was kept
        // beyond the first screen.
        assertTrue(settings(chat).<ToggleButton>findViewById(R.id.em_group_member_notify).isChecked());

        // the owner may not leave: refused, the screen stays
        mine.findViewById(R.id.em_clear_and_exit).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_ok).performClick();
        // Leaving is refused with the leave_group_error toast; the screen stays open.
        waitFor(() -> mine.getString(R.string.leave_group_error).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(mine.isFinishing());

        // "@all": the owner writes a notice in the topic writer, which hands the text back
        mine.findViewById(R.id.layoutAtAll).performClick();
        Intent write = shadowOf(mine).getNextStartedActivityForResult().intent;
        // The settings start CommunityAddTopicActivity for result, with EXTRA_FROM_WHERE set to 2.
        assertEquals(2, write.getIntExtra(CommunityAddTopicActivity.EXTRA_FROM_WHERE, 0));
        CommunityAddTopicActivity writer = opened(AppDriver.start(CommunityAddTopicActivity.class, write)).get();
        ((EditText) writer.findViewById(R.id.addtopic_edittext)).setText("今晚八点集合");
        writer.findViewById(R.id.actionbar_right).performClick();
        Intent text = shadowOf(writer).getResultIntent();
        assertEquals("今晚八点集合", text.getStringExtra(CommunityAddTopicActivity.EXTRA_DATA_TEXT));
        // Replaying the writer's result makes the settings set RESULT_TOPIC_ADDED and finish.
        shadowOf(mine).receiveResult(write, shadowOf(writer).getResultCode(), text);
        assertEquals(EmChatSettingsActivity.RESULT_TOPIC_ADDED, shadowOf(mine).getResultCode());
        assertTrue(mine.isFinishing());
    }
}
