package com.quavivio.app.all.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.Context;
import android.hardware.Sensor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.AppDriver;
import com.quavivio.app.all.R;
import com.quavivio.app.all.StandInTest;
import com.quavivio.app.all.bean.Device;
import com.quavivio.app.all.bean.DeviceState;
import com.goomeim.adapter.ChatMessageAdapter;
import com.goomeim.utils.ChatUtils;
import com.goomeim.widget.chatrow.ChatRowVoicePlayer;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshRecyclerView;
import com.quavivio.app.all.data.ActApiClient;
import com.quavivio.app.all.model.bean.DeviceInfo;
import com.quavivio.app.all.ui.audioRecord.AudioChatroomFragment;
import com.quavivio.app.all.ui.audioRecord.newUI.AudioListActivity;
import com.quavivio.app.all.ui.audioRecord.newUI.AudioNowActivity;
import com.quavivio.app.all.ui.audioRecord.newUI.AudioOldActivity;
import com.quavivio.app.newbusiness.model.response.CommunityUser;
import com.quavivio.app.newbusiness.model.response.RespBase;
import com.quavivio.app.newbusiness.ui.audioRecord.AudioRecordingActivity;
import com.quavivio.app.newbusiness.ui.audioRecord.AudioRecordingFragment;
import com.quavivio.app.all.tabinfo.GmMessagesTest;

import net.garroria.im.chat.GMClient;
import net.garroria.im.chat.GMConstant;
import net.garroria.im.chat.GMMessage;
import net.garroria.im.chat.GMVoiceMessageBody;
import net.garroria.im.standin.IMEngine;
import net.garroria.im.standin.IMServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The audio room of a device: the recording command, the device's voice in its room, refusals. */
@RunWith(RobolectricTestRunner.class)
public class AudioRoomTest extends StandInTest {
    static final String ONLINE = "868120000000201", OFFLINE = "868120000000203", NO_ROOM = "868120000000202";
    /**
     * Used three ways: as the room conversation's id, as the sender of the device's voice
     * messages, and as the userId extra of the room broadcasts.
     */
    static final long ROOM = 9103;
    /**
     * The screen opened last by openAndStart, openRecording or openList; it stays null when a test
     * opens none, which tearDown skips.
     */
    private ActivityController<? extends Activity> screen;
    /**
     * Further screens a test opened, such as the players; tearDown adds screen and
     * GmMessagesTest's screens here before destroying them.
     */
    private final List<ActivityController<?>> others = new ArrayList<>();

    /**
     * The community user at the start, put back in tearDown so startApp's login does not carry
     * over to later tests.
     */
    private CommunityUser before;
    private TabActionActivity host;

    @Before
    public void logIn() throws Exception {
        before = AllOnlineApp.getCommunityUser();
        IMEngine.reset();
        // zhangsan starts the app; his community login makes him the IM user, a member of his car's voice room.
        host = GmMessagesTest.startApp("zhangsan", "123456");
        server.voice.secondMillis = 5; // a clip of 10 s every 50 ms
        // Registers 60 URLs, files/voice/ONLINE-5.amr through -300.amr in steps of 5, so the
        // shadow player can prepare any of them.
        for (int n = 5; n <= 300; n += 5) {
            sound(server.base() + "files/voice/" + ONLINE + "-" + n + ".amr");
        }
    }

    @After
    public void tearDown() throws Exception {
        // Added even when null; the null check in the loop below skips it.
        others.add(screen);
        others.addAll(GmMessagesTest.screens);
        GmMessagesTest.screens.clear();
        for (ActivityController<?> c : others) {
            // Runs pause, stop and destroy in lifecycle order, so each screen's onDestroy disposes
            // its requests and dialogs.
            if (c != null) c.pause().stop().destroy();
        }
        ChatRowVoicePlayer.getInstance().stop();
        GMClient.getInstance().logout(true);
        // Waits for the client to report disconnected before the user is restored, so the next
        // test does not start while it is still connected.
        Session.waitFor(() -> !GMClient.getInstance().isConnected());
        AllOnlineApp.setCommunityUser(before);
    }

    /** A sound the media player can play (1 s long), at url. */
    static String sound(String url) {
        // MediaInfo(1000, 0): a duration of 1000 ms and no preparation delay. Without an entry the
        // shadow player cannot play the URL.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        return url;
    }

    /** The device as the monitor hands it to openAudioRoom (its state from the server). */
    static Device device(String imei) {
        Gson gson = new Gson();
        // The round trip through JSON gives a fresh Device. Changes a test makes to it, as
        // openRecording does to voice_status, leave the server's records untouched.
        Device d = gson.fromJson(gson.toJson(server.state.devices.get(imei)), Device.class);
        d.state = gson.fromJson(gson.toJson(server.state.states.get(imei)), DeviceState.class);
        return d;
    }

    /** Shows the device on the tab host's monitor, as a user picks it, and presses its record button. */
    static void pressRecord(TabActionActivity host, String imei) throws Exception {
        // Waits for three markers on the monitor. The loop then presses nav_right up to three
        // times, stepping after each press, until the popup shows this device's name.
        Session.waitFor(() -> MonitorTest.markers(host).size() == 3);
        String name = device(imei).name;
        for (int i = 0; i < 3 && !name.equals(MonitorTest.text(host, R.id.pop_name)); i++) {
            host.findViewById(R.id.nav_right).performClick();
            AppDriver.step();
        }
        // Cleared so the AudioRecordingActivity start found next can only come from this press.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        host.findViewById(R.id.layoutRecord).performClick();
    }

    /** Opens the device's audio room from the monitor's record button, and presses "start recording". */
    AudioRecordingActivity openAndStart(String imei) throws Exception {
        pressRecord(host, imei);
        // Gives the intent the press started, or null when none comes within the limit, as the
        // refusal test relies on.
        Intent intent = AppDriver.runUntilStarted(AudioRecordingActivity.class, 5000);
        // The device extra must carry the IMEI picked on the monitor, not the one shown first.
        assertEquals(imei, ((Device) intent.getSerializableExtra("ARG_PARAM_DEVICE")).imei);
        ActivityController<AudioRecordingActivity> opened = AppDriver.start(AudioRecordingActivity.class, intent);
        screen = opened;
        AudioRecordingActivity room = opened.get();
        assertEquals(device(imei).name, ((TextView) room.findViewById(R.id.header_title)).getText().toString());
        room.findViewById(R.id.btnStartRecord).performClick();
        return room;
    }

    /** The voice room broadcasts of the device's room. */
    static String heard() {
        List<String> heard = new ArrayList<>();
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Keeps broadcasts whose action starts with CAROL_VOICE and whose userId is ROOM. A
            // missing extra reads as 0 and is dropped. The result reads like
            // "[CAROL_VOICE_OPEN_FLAG, CAROL_VOICE_CLOSE_FLAG]".
            if (i.getAction().startsWith("CAROL_VOICE") && i.getLongExtra("userId", 0) == ROOM) heard.add(i.getAction());
        }
        return heard.toString();
    }

    /**
     * The device's voice clips as stored in the room conversation; the user's texts and other
     * senders are left out.
     */
    static List<GMMessage> deviceVoices() {
        List<GMMessage> voices = new ArrayList<>();
        for (GMMessage m : GMClient.getInstance().chatManager()
                .getConversation(String.valueOf(ROOM), GMConstant.ConversationType.CAROLVOICEROOM, true).loadMoreMsgFromDB(Long.MAX_VALUE, 50)) {
            if (m.getFrom() == ROOM && m.getBodyType() == GMConstant.MsgBodyType.VOICE) voices.add(m);
        }
        return voices;
    }

    /** The room's messages as AudioRecordingFragment's child AudioChatroomFragment lists them (null before). */
    static ChatMessageAdapter chat(AudioRecordingActivity room) {
        // Null until the room page is an AudioRecordingFragment with its chatroom child in
        // layoutContent; only then is the list's adapter read.
        Fragment page = room.getSupportFragmentManager().findFragmentById(R.id.layoutAudio);
        Fragment chatroom = page instanceof AudioRecordingFragment
                ? page.getChildFragmentManager().findFragmentById(R.id.layoutContent) : null;
        ListAdapter a = chatroom == null ? null : list(room).getAdapter();
        // A list with headers or footers wraps its adapter in HeaderViewListAdapter, so it is
        // unwrapped to reach the ChatMessageAdapter.
        return (ChatMessageAdapter) (a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a);
    }

    static ListView list(AudioRecordingActivity room) {
        return ((PullToRefreshListView) room.findViewById(R.id.listViewChat)).getRefreshableView();
    }

    /** A view of the row at position as the list draws it. */
    static View row(AudioRecordingActivity room, int position, int id) {
        // getView with no recycled view builds a fresh row, so rows that are not laid out can
        // still be clicked.
        return chat(room).getView(position, null, list(room)).findViewById(id);
    }

    static int listened(AudioRecordingActivity room, int position) {
        // Reads the message's listened extra, 0 when unset; 1 means the clip was played.
        return ChatUtils.getIntExt(chat(room).getMessage(position), "garroria.ext.listened", 0);
    }

    /** A device whose voice room the IM does not have: the failed join says so, and no room opens. */
    @Test
    public void aRoomThatCannotBeJoinedSaysWhy() throws Exception {
        // The IM has no room for NO_ROOM. The join fails with that toast, and within 300 no
        // recording screen starts.
        pressRecord(host, NO_ROOM);
        Session.waitFor(() -> Session.toast().equals("聊天室不存在"));
        assertNull(AppDriver.runUntilStarted(AudioRecordingActivity.class, 300));
    }

    @Test
    public void startRecordingBringsTheDeviceVoiceIntoItsRoomWhereItPlaysClipAfterClip() throws Exception {
        AudioRecordingActivity room = openAndStart(ONLINE);
        Session.waitFor(() -> ShadowToast.showedToast("设备已开始录音，录音会分段发到语音房"));
        // Starting sets the device's voice_status to 1 on the server; stopping at the end sets it
        // back to 0.
        assertEquals(1, server.state.states.get(ONLINE).voice_status);
        // The recording page follows: the device's clips arrive in the room's list.
        Session.waitFor(() -> chat(room) != null && chat(room).getCount() >= 3);
        assertEquals(10, ((GMVoiceMessageBody) chat(room).getMessage(0).getMsgBody()).getDuration());
        assertEquals("停止录音", ((Button) room.findViewById(R.id.btnStopRecord)).getText().toString());
        row(room, 0, R.id.chat_content).performClick();
        assertTrue(ChatRowVoicePlayer.isPlaying);
        // Held to the ear, the clip goes on in the earpiece: the voice-call stream.
        AudioChatroomFragment chatroom = (AudioChatroomFragment) room.getSupportFragmentManager()
                .findFragmentById(R.id.layoutAudio).getChildFragmentManager().findFragmentById(R.id.layoutContent);
        // A proximity value of 0 means something is near the sensor. The private player field is
        // then read by reflection to check its stream.
        chatroom.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY))
                .setValues(new float[]{0}).build());
        java.lang.reflect.Field player = ChatRowVoicePlayer.class.getDeclaredField("player");
        player.setAccessible(true);
        assertEquals(AudioManager.STREAM_VOICE_CALL, shadowOf((MediaPlayer) player.get(ChatRowVoicePlayer.getInstance())).getTheAudioStreamType());
        // Each clip plays to its end and the next unheard one follows.
        Session.waitFor(() -> listened(room, 2) == 1);
        assertEquals(1, listened(room, 1));
        room.findViewById(R.id.btnStopRecord).performClick();
        Session.waitFor(() -> ShadowToast.showedToast("停止录音指令已发送"));
        assertEquals(0, server.state.states.get(ONLINE).voice_status);
        Session.waitFor(() -> ((Button) room.findViewById(R.id.btnStopRecord)).getText().toString().equals("开始录音"));
    }

    /** Opens the room of a device that records already: its recording page shows at once. */
    AudioRecordingActivity openRecording() {
        Device d = device(ONLINE);
        // Set only on the copy, so the page opens in its recording state while the server still
        // reads 0.
        d.state.voice_status = 1;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudioRecordingActivity.class).putExtra("ARG_PARAM_DEVICE", d);
        ActivityController<AudioRecordingActivity> opened = AppDriver.start(AudioRecordingActivity.class, intent);
        screen = opened;
        return opened.get();
    }

    @Test
    public void aFailedSendIsResentAndALongPressDeletesAClip() throws Exception {
        // Two clips are in the room before the screen opens, so the list starts with a count of 2.
        IMServer.get().deviceVoice(ROOM, 10, sound("http://127.0.0.1/voice/a.amr"));
        IMServer.get().deviceVoice(ROOM, 10, sound("http://127.0.0.1/voice/b.amr"));
        AudioRecordingActivity room = openRecording();
        Session.waitFor(() -> chat(room) != null && chat(room).getCount() == 2);
        AudioChatroomFragment chatroom = (AudioChatroomFragment) room.getSupportFragmentManager()
                .findFragmentById(R.id.layoutAudio).getChildFragmentManager().findFragmentById(R.id.layoutContent);
        ConnectivityManager network = (ConnectivityManager) room.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null); // no network: the message cannot leave
        chatroom.sendRoomText("听得到吗");
        IMServer.get().deviceVoice(ROOM, 10, sound("http://127.0.0.1/voice/c.amr"));
        // Count 4: clips a and b, the failed text at position 2, then clip c at 3. The failed
        // text's resend icon must be visible.
        Session.waitFor(() -> chat(room).getCount() == 4 && chat(room).getMessage(2).getStatus() == GMConstant.MsgStatus.FAILED);
        View failed = row(room, 2, R.id.chat_failed);
        assertEquals(View.VISIBLE, failed.getVisibility());
        shadowOf(network).setActiveNetworkInfo(wifi);
        failed.performClick();
        // Checked in the stored messages, not the adapter, so the resend must actually have
        // succeeded.
        Session.waitFor(() -> roomMessages().get(2).getStatus() == GMConstant.MsgStatus.SUCCESSED);
        // A long press on the first clip offers to delete it; confirmed, it is gone.
        row(room, 0, R.id.chat_content).performLongClick();
        popupEntry("删除").performClick();
        popupEntry("确定").performClick();
        // Deleting clip a leaves b, the text and c. Both the list and storage hold 3, and the text
        // moves to position 1.
        Session.waitFor(() -> chat(room).getCount() == 3 && roomMessages().size() == 3);
        assertEquals(GMConstant.MsgBodyType.TEXT, chat(room).getMessage(1).getBodyType());
    }

    static List<GMMessage> roomMessages() {
        return GMClient.getInstance().chatManager().getConversation(String.valueOf(ROOM),
                GMConstant.ConversationType.CAROLVOICEROOM, true).loadMoreMsgFromDB(Long.MAX_VALUE, 50);
    }

    /** The entry of the action sheet shown last that reads text. */
    static View popupEntry(String text) {
        // Uses the latest popup, so after "删除" the confirm sheet is the one searched. A missing
        // entry fails the test.
        ViewGroup items = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.action_sheet_items);
        for (int i = 0; i < items.getChildCount(); i++) {
            if (((TextView) items.getChildAt(i)).getText().toString().equals(text)) return items.getChildAt(i);
        }
        throw new AssertionError("no entry " + text);
    }

    @Test
    public void anOfflineDeviceIsRefused() throws Exception {
        openAndStart(OFFLINE);
        Session.waitFor(() -> Session.toast().equals("设备不在线，无法录音"));
        assertEquals(0, server.state.states.get(OFFLINE).voice_status);
    }

    /** A recording of a chosen time ends by itself and the room hears it close; stopping an idle device is refused. */
    @Test
    public void aTimedRecordingEndsAndClosesTheRoom() throws Exception {
        // A one-slot array so the lambdas can store the answer.
        RespBase[] answer = new RespBase[1];
        ActApiClient.getInstance().startAudioRecord(AllOnlineApp.sToken.access_token, ONLINE, 25, AllOnlineApp.sAccount)
                .subscribe(r -> answer[0] = r);
        Session.waitFor(() -> answer[0] != null && server.state.states.get(ONLINE).voice_status == 0);
        // A 25 s request yields three clips of 10, 10 and 5 s, so the last has duration 5.
        Session.waitFor(() -> deviceVoices().size() == 3);
        assertEquals(5, ((GMVoiceMessageBody) deviceVoices().get(2).getMsgBody()).getDuration());
        Session.waitFor(() -> heard().equals("[CAROL_VOICE_OPEN_FLAG, CAROL_VOICE_CLOSE_FLAG]"));
        ActApiClient.getInstance().stopAudioRecord(AllOnlineApp.sAccount, AllOnlineApp.sToken.access_token, ONLINE)
                .subscribe(r -> answer[0] = r);
        // Once recording has ended, a stop is refused with code 20002 and a "not recording"
        // message.
        Session.waitFor(() -> answer[0].getCode() == 20002);
        assertTrue(answer[0].getMsg().contains("没有在录音"));
    }

    /** Opens the recordings list of a device as a screen hands it its DeviceInfo ("device_data"). */
    AudioListActivity openList(String imei) {
        // The list screen takes the device's state record, converted to DeviceInfo through JSON.
        DeviceInfo info = new Gson().fromJson(new Gson().toJson(server.state.states.get(imei)), DeviceInfo.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudioListActivity.class).putExtra("device_data", info);
        ActivityController<AudioListActivity> opened = AppDriver.start(AudioListActivity.class, intent);
        screen = opened;
        return opened.get();
    }

    /** Presses the list's action button and picks the duration named in its menu. */
    static void chooseDuration(AudioListActivity list, String name) {
        // Every entry's text is collected and the named one is clicked on the way, so the menu's
        // full order is checked whichever is picked.
        list.findViewById(R.id.audio_action_btn).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ViewGroup items = menu.getContentView().findViewById(R.id.action_sheet_items);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < items.getChildCount(); i++) {
            names.add(((TextView) items.getChildAt(i)).getText().toString());
            if (names.get(i).equals(name)) items.getChildAt(i).performClick();
        }
        assertEquals("[1分钟, 5分钟, 10分钟, 持续录音]", names.toString());
    }

    /** Drags the list up from its end, as a finger would, and lets go. */
    static void pullUp(View pull) throws InterruptedException {
        RecyclerView list = ((PullToRefreshRecyclerView) pull).getRefreshableView();
        // Scrolls to the last row and steps so the list is at its end before the drag starts.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        AppDriver.step();
        long t = SystemClock.uptimeMillis();
        // Down at y=400, then seven moves from 350 up to 50, then up at 50. All share the time t.
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
        for (int y = 350; y >= 50; y -= 50) {
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 50, 0));
    }

    static String banner(AudioListActivity list) {
        View now = list.findViewById(R.id.audio_now_layout);
        // Empty while the live banner is hidden, so isEmpty() means no recording is shown.
        return now.getVisibility() != View.VISIBLE ? "" : ((TextView) list.findViewById(R.id.audio_now_txt)).getText().toString();
    }

    static RecyclerView rows(AudioListActivity list) {
        return ((PullToRefreshRecyclerView) list.findViewById(R.id.audio_recyclerView)).getRefreshableView();
    }

    @Test
    public void theListRecordsForAChosenTimeShowsTheLiveBannerAndStops() throws Exception {
        AudioListActivity list = openList(ONLINE);
        chooseDuration(list, "持续录音");
        Session.waitFor(() -> banner(list).startsWith("设备正在录音"));
        Session.waitFor(() -> rows(list).getAdapter().getItemCount() >= 2);
        list.findViewById(R.id.audio_action_btn).performClick(); // while recording the button stops
        Session.waitFor(() -> banner(list).isEmpty() && server.state.states.get(ONLINE).voice_status == 0);
        chooseDuration(list, "1分钟");
        // No stop is pressed. The 1-minute recording must end by itself, bringing voice_status
        // back to 0 and hiding the banner.
        Session.waitFor(() -> server.state.states.get(ONLINE).voice_status == 1);
        Session.waitFor(() -> server.state.states.get(ONLINE).voice_status == 0 && banner(list).isEmpty());
    }

    @Test
    public void theListLoadsOlderRecordingsAndPlaysThem() throws Exception {
        // 25 clips, more than the first page of 20, so the pull-up must load the rest.
        for (int i = 1; i <= 25; i++) {
            IMServer.get().deviceVoice(ROOM, 10, sound("http://127.0.0.1/voice/old-" + i + ".amr"));
        }
        Session.waitFor(() -> deviceVoices().size() == 25);
        for (int i = 0; i < 10; i++) AppDriver.step(); // all delivered: the phone then forgets what it holds in memory
        // Clearing the conversation in memory makes the list load the clips from storage.
        GMClient.getInstance().chatManager().getConversation(String.valueOf(ROOM), GMConstant.ConversationType.CAROLVOICEROOM, true).clear();
        AudioListActivity list = openList(ONLINE);
        Session.waitFor(() -> rows(list).getAdapter().getItemCount() == 20);
        // The newest first, shown at the time it arrived.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = rows(list).getAdapter();
        // Row 0 is bound by hand. Its time must match the newest stored clip, index 24, formatted
        // MM-dd HH:mm:ss.
        RecyclerView.ViewHolder newest = adapter.createViewHolder(rows(list), adapter.getItemViewType(0));
        adapter.bindViewHolder(newest, 0);
        assertEquals(new SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA).format(new Date(deviceVoices().get(24).getTimestamp())),
                ((TextView) newest.itemView.findViewById(R.id.audio_item_time)).getText().toString());
        pullUp(list.findViewById(R.id.audio_recyclerView));
        Session.waitFor(() -> rows(list).getAdapter().getItemCount() == 25);
        // The oldest recording plays in AudioOldActivity.
        rows(list).scrollToPosition(24);
        AppDriver.step();
        rows(list).findViewHolderForAdapterPosition(24).itemView.performClick();
        Intent old = shadowOf(list).getNextStartedActivity();
        ActivityController<AudioOldActivity> player = AppDriver.start(AudioOldActivity.class, old);
        others.add(player);
        assertTrue(ChatRowVoicePlayer.isPlaying);
        // The old clip is one second long in the shadow player, and the progress bar must reach
        // 100 when it ends.
        Session.waitFor(() -> ((ProgressBar) player.get().findViewById(R.id.audio_old_progress)).getProgress() == 100);
    }

    @Test
    public void theLiveRecordingPlaysAsItComes() throws Exception {
        AudioListActivity list = openList(ONLINE);
        chooseDuration(list, "持续录音");
        Session.waitFor(() -> banner(list).startsWith("设备正在录音"));
        list.findViewById(R.id.audio_now_play).performClick();
        ActivityController<AudioNowActivity> now = AppDriver.start(AudioNowActivity.class, shadowOf(list).getNextStartedActivity());
        others.add(now);
        Session.waitFor(() -> ChatRowVoicePlayer.isPlaying);
        // The stop goes straight to the API. The live player screen must notice the recording
        // ended and finish itself.
        ActApiClient.getInstance().stopAudioRecord(AllOnlineApp.sAccount, AllOnlineApp.sToken.access_token, ONLINE).subscribe();
        Session.waitFor(() -> now.get().isFinishing());
    }

    @Test
    public void theListSaysWhyAnOfflineDeviceCannotRecord() throws Exception {
        // From the list, an offline device is refused with the same toast as from the room.
        chooseDuration(openList(OFFLINE), "1分钟");
        Session.waitFor(() -> Session.toast().equals("设备不在线，无法录音"));
    }
}
