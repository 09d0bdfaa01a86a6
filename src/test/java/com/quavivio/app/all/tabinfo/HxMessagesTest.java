package com.quavivio.app.all.tabinfo;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chatui.DemoHelper;
import com.hyphenate.chatui.db.DemoDBManager;
import com.hyphenate.chatui.ui.ChatActivity;
import com.hyphenate.standin.EMServer;
import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.AppDriver;
import com.quavivio.app.all.R;
import com.quavivio.app.all.StandInTest;
import com.quavivio.app.all.activity.CommunityAddTopicActivity;
import com.quavivio.app.all.activity.TabActionActivity;
import com.quavivio.app.newbusiness.model.response.CommunityUser;
import com.quavivio.app.util.ConfigUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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

/** The messages tab on the Hyphenate IM: conversations, a group chat and its @ picker. */
@RunWith(RobolectricTestRunner.class)
public class HxMessagesTest extends StandInTest {
    @Before
    public void logIn() throws Exception {
        AllOnlineApp.sHost = "127.0.0.1:" + server.port(); // as the start's domain lookup sets it
        EMServer.reset();
        Field client = EMClient.class.getDeclaredField("instance");
        client.setAccessible(true);
        client.set(null, null);
        ConfigUtils.imType = ConfigUtils.IM_HYPHENATE;
        AllOnlineApp.setCommunityUser(new Gson().fromJson("{uid:'10001',ticket:'ct-10001',name:'王小明'}", CommunityUser.class));
        // As the community tab logs in to Hyphenate.
        DemoDBManager.getInstance().closeDB();
        DemoHelper.getInstance().setCurrentUserName("10001");
        EMClient.getInstance().login("10001", "hx-10001", new EMCallBack() {
            @Override
            public void onSuccess() {
                EMClient.getInstance().groupManager().loadAllGroups();
                EMClient.getInstance().chatManager().loadAllConversations();
            }

            @Override
            public void onError(int code, String error) {
            }

            @Override
            public void onProgress(int progress, String status) {
            }
        });
        waitFor(() -> EMClient.getInstance().groupManager().getAllGroups().size() == 2);
    }

    @After
    public void tearDown() {
        for (org.robolectric.android.controller.ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        screens.clear();
        ConfigUtils.imType = ConfigUtils.IM_GM;
        EMClient.getInstance().logout(true);
        DemoDBManager.getInstance().closeDB();
    }

    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return opened(AppDriver.start(type, intent)).get();
    }

    /** The messages tab of the tab host, its rows named. */
    static ListView openMessagesTab(int rows, String lastName) throws InterruptedException {
        TabActionActivity host = opened(AppDriver.start(TabActionActivity.class, null)).get();
        host.findViewById(R.id.tab_info).performClick();
        TabInfoActivity info = next(host, TabInfoActivity.class);
        ListView list = info.findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getCount() == rows
                && lastName.equals(text(list.getAdapter(), list, rows - 1, R.id.conv_name)));
        return list;
    }

    @Test
    public void conversationsListedThenGroupChatSendsAndPicksAMember() throws Exception {
        EMServer.get().speak("200001", "10002", null, "周末聚会吗");
        Thread.sleep(5);
        EMServer.get().speak(null, "10004", "10001", "你好");
        ListView list = openMessagesTab(2, "深圳车友会");
        ListAdapter rows = list.getAdapter();
        waitFor(() -> "刘洋".equals(text(rows, list, 0, R.id.conv_name))
                && "李华:周末聚会吗".equals(text(rows, list, 1, R.id.conv_message)));
        assertEquals("你好", text(rows, list, 0, R.id.conv_message));
        assertEquals("1", text(rows, list, 0, R.id.conv_unread));
        assertEquals("1", text(rows, list, 1, R.id.conv_unread));

        list.performItemClick(null, 1, 1);
        ChatActivity chat = next(list.getContext() instanceof Activity ? (Activity) list.getContext() : null, ChatActivity.class);
        ListView messages = chat.findViewById(R.id.message_list);
        EditText input = chat.findViewById(R.id.chat_input);
        input.setText(" ");
        chat.findViewById(R.id.chat_send).performClick();
        input.setText("好的，我报名");
        chat.findViewById(R.id.chat_send).performClick();
        assertEquals(2, messages.getAdapter().getCount());
        assertEquals("好的，我报名", text(messages.getAdapter(), messages, 1, R.id.chat_content));

        input.setText("@");
        Intent pick = shadowOf(chat).getNextStartedActivity();
        EmSelectAtUserActivity at = opened(AppDriver.start(EmSelectAtUserActivity.class, pick)).get();
        StickyListHeadersListView users = at.findViewById(R.id.listViewUsers);
        waitFor(() -> users.getAdapter() != null && users.getAdapter().getCount() == 4);
        ListView userRows = users.getWrappedList();
        assertEquals("李华", text(users.getAdapter(), userRows, 0, R.id.item_em_groupmember_name));
        assertEquals("张伟", text(users.getAdapter(), userRows, 3, R.id.item_em_groupmember_name));
        userRows.performItemClick(null, 3, 3);
        Intent picked = shadowOf(at).getResultIntent();
        assertEquals("10003", picked.getStringExtra(EmSelectAtUserActivity.EXTRA_USER_ID));
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, picked);
        assertEquals("@张伟 ", input.getText().toString());
    }

    @Test
    public void aMessageArrivingWhileTheTabIsOpenRefreshesTheCount() throws Exception {
        EMServer.get().speak("200002", "10002", null, "集合");
        ListView list = openMessagesTab(1, "南山车队");
        assertEquals("1", text(list.getAdapter(), list, 0, R.id.conv_unread));
        EMServer.get().speak("200002", "10003", null, "马上到");
        waitFor(() -> "2".equals(text(list.getAdapter(), list, 0, R.id.conv_unread)));
        waitFor(() -> "张伟:马上到".equals(text(list.getAdapter(), list, 0, R.id.conv_message)));
    }

    /** The group settings as the chat opens them (extra "userId": the group). */
    private static EmChatSettingsActivity settings(String group) {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), EmChatSettingsActivity.class).putExtra("userId", group);
        return opened(AppDriver.start(EmChatSettingsActivity.class, open)).get();
    }

    @Test
    public void groupSettingsShowMembersKeepMuteWriteToAllAndLeave() throws Exception {
        EmChatSettingsActivity mine = settings("200002"); // 10001 owns it
        ListView members = mine.findViewById(R.id.em_group_member_list);
        waitFor(() -> members.getAdapter() != null && members.getAdapter().getCount() == 3);
        assertEquals("南山车队", ((TextView) mine.findViewById(R.id.em_group_name)).getText().toString());
        ToggleButton mute = mine.findViewById(R.id.em_group_member_notify);
        assertFalse(mute.isChecked());
        mute.performClick();
        assertTrue(settings("200002").<ToggleButton>findViewById(R.id.em_group_member_notify).isChecked());

        // the owner may not leave: refused, the screen stays
        mine.findViewById(R.id.em_clear_and_exit).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_ok).performClick();
        waitFor(() -> mine.getString(R.string.leave_group_error).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(mine.isFinishing());

        // "@all": the owner writes a notice in the topic writer, which hands the text back
        mine.findViewById(R.id.layoutAtAll).performClick();
        Intent write = shadowOf(mine).getNextStartedActivityForResult().intent;
        assertEquals(2, write.getIntExtra(CommunityAddTopicActivity.EXTRA_FROM_WHERE, 0));
        CommunityAddTopicActivity writer = opened(AppDriver.start(CommunityAddTopicActivity.class, write)).get();
        ((EditText) writer.findViewById(R.id.addtopic_edittext)).setText("今晚八点集合");
        writer.findViewById(R.id.actionbar_right).performClick();
        Intent text = shadowOf(writer).getResultIntent();
        assertEquals("今晚八点集合", text.getStringExtra(CommunityAddTopicActivity.EXTRA_DATA_TEXT));
        shadowOf(mine).receiveResult(write, shadowOf(writer).getResultCode(), text);
        assertEquals(EmChatSettingsActivity.RESULT_TOPIC_ADDED, shadowOf(mine).getResultCode());
        assertTrue(mine.isFinishing());


        EmChatSettingsActivity other = settings("200001"); // 10001 is a member
        other.findViewById(R.id.em_clear_and_exit).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_ok).performClick();
        waitFor(other::isFinishing);
        assertEquals(EmChatSettingsActivity.RESULT_EXIT, shadowOf(other).getResultCode());
        assertFalse(EMServer.get().group("200001").members.contains("10001"));
    }
}
