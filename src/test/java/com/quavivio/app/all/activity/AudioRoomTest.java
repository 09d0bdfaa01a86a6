package com.quavivio.app.all.activity;

import android.content.Intent;
import android.widget.TextView;

import com.google.gson.Gson;
import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.AppDriver;
import com.quavivio.app.all.R;
import com.quavivio.app.all.StandInTest;
import com.quavivio.app.all.bean.Device;
import com.quavivio.app.all.bean.DeviceState;
import com.quavivio.app.all.data.ActApiClient;
import com.quavivio.app.newbusiness.model.response.CommunityUser;
import com.quavivio.app.newbusiness.model.response.RespBase;
import com.quavivio.app.newbusiness.ui.audioRecord.AudioRecordingActivity;

import net.garroria.im.chat.GMClient;
import net.garroria.im.chat.GMConstant;
import net.garroria.im.chat.GMMessage;
import net.garroria.im.chat.GMVoiceMessageBody;
import net.garroria.im.standin.IMEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The audio room of a device: the recording command, the device's voice in its room, refusals. */
@RunWith(RobolectricTestRunner.class)
public class AudioRoomTest extends StandInTest {
    static final String ONLINE = "868120000000101", OFFLINE = "868120000000104";
    static final long ROOM = 9101;
    private ActivityController<AudioRecordingActivity> screen;

    @Before
    public void logIn() throws Exception {
        IMEngine.reset();
        Session.login(server, "体验用户", "");
        // 王小明 (10001), a member of the device's voice room, is the community (and IM) user.
        AllOnlineApp.setCommunityUser(new Gson().fromJson("{uid:'10001',ticket:'tk-10001-8f3a',name:'王小明'}", CommunityUser.class));
        AllOnlineApp.loginGMIm(RuntimeEnvironment.getApplication());
        Session.waitFor(() -> GMClient.getInstance().isConnected());
        server.voice.secondMillis = 5; // a clip of 10 s every 50 ms
    }

    @After
    public void tearDown() throws Exception {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        GMClient.getInstance().logout(true);
        Session.waitFor(() -> !GMClient.getInstance().isConnected());
    }

    /** The device as the monitor hands it to openAudioRoom (its state from the server). */
    static Device device(String imei) {
        Gson gson = new Gson();
        Device d = gson.fromJson(gson.toJson(server.state.devices.get(imei)), Device.class);
        d.state = gson.fromJson(gson.toJson(server.state.states.get(imei)), DeviceState.class);
        return d;
    }

    /** Opens the audio room as MonitorParentFragment.openAudioRoom does, and presses "start recording". */
    AudioRecordingActivity openAndStart(String imei) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudioRecordingActivity.class);
        intent.putExtra("ARG_PARAM_DEVICE", device(imei));
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        screen = AppDriver.start(AudioRecordingActivity.class, intent);
        AudioRecordingActivity room = screen.get();
        assertEquals(device(imei).name, ((TextView) room.findViewById(R.id.header_title)).getText().toString());
        room.findViewById(R.id.btnStartRecord).performClick();
        return room;
    }

    /** The voice room broadcasts of the device's room. */
    static String heard() {
        List<String> heard = new ArrayList<>();
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (i.getAction().startsWith("CAROL_VOICE") && i.getLongExtra("userId", 0) == ROOM) heard.add(i.getAction());
        }
        return heard.toString();
    }

    static List<GMMessage> deviceVoices() {
        List<GMMessage> voices = new ArrayList<>();
        for (GMMessage m : GMClient.getInstance().chatManager()
                .getConversation(String.valueOf(ROOM), GMConstant.ConversationType.CAROLVOICEROOM, true).loadMoreMsgFromDB(Long.MAX_VALUE, 50)) {
            if (m.getFrom() == ROOM && m.getBodyType() == GMConstant.MsgBodyType.VOICE) voices.add(m);
        }
        return voices;
    }

    @Test
    public void startRecordingBringsTheDeviceVoiceIntoItsRoom() throws Exception {
        AudioRecordingActivity room = openAndStart(ONLINE);
        Session.waitFor(() -> ShadowToast.showedToast("设备已开始录音，录音会分段发到语音房"));
        assertEquals(1, server.state.states.get(ONLINE).voice_status);
        Session.waitFor(() -> deviceVoices().size() >= 2);
        assertEquals(10, ((GMVoiceMessageBody) deviceVoices().get(0).getMsgBody()).getDuration());
        // What the recording page's stop button asks of the room.
        room.onVoiceAction(AudioRecordingActivity.ACTION_STOP);
        Session.waitFor(() -> ShadowToast.showedToast("停止录音指令已发送"));
        assertEquals(0, server.state.states.get(ONLINE).voice_status);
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
        RespBase[] answer = new RespBase[1];
        ActApiClient.getInstance().startAudioRecord(AllOnlineApp.sToken.access_token, ONLINE, 25, AllOnlineApp.sAccount)
                .subscribe(r -> answer[0] = r);
        Session.waitFor(() -> answer[0] != null && server.state.states.get(ONLINE).voice_status == 0);
        Session.waitFor(() -> deviceVoices().size() == 3);
        assertEquals(5, ((GMVoiceMessageBody) deviceVoices().get(2).getMsgBody()).getDuration());
        Session.waitFor(() -> heard().equals("[CAROL_VOICE_OPEN_FLAG, CAROL_VOICE_CLOSE_FLAG]"));
        ActApiClient.getInstance().stopAudioRecord(AllOnlineApp.sAccount, AllOnlineApp.sToken.access_token, ONLINE)
                .subscribe(r -> answer[0] = r);
        Session.waitFor(() -> answer[0].getCode() == 20002);
        assertTrue(answer[0].getMsg().contains("没有在录音"));
    }
}
