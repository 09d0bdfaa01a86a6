/*
 * Picks the first page from device.state.voice_status, 1 meaning already recording, and swaps
 * pages inside R.id.layoutAudio. Fragments call back through AudioFragmentListener: onVoiceAction
 * sends the start or stop command with the stored token, account and imei and toasts the outcome,
 * while onVoiceOpened marks the device as recording and replaces the start page. A sent command
 * never changes the page by itself.
 */
package com.quavivio.app.newbusiness.ui.audioRecord;

import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.R;
import com.quavivio.app.all.bean.Device;
import com.quavivio.app.all.data.ActApiClient;
import com.quavivio.app.all.data.ExceptionHandle;
import com.quavivio.app.all.data.RxObserver;
import com.quavivio.app.all.data.RxSchedulers;
import com.quavivio.app.all.ui.base.BaseActivity;
import com.quavivio.app.newbusiness.model.response.RespBase;

/**
 * The audio room of a device (extra ARG_PARAM_DEVICE, opened by the monitor once the user is in
 * the device's voice room): the start page, which sends the start command, and, once the device
 * records (or when it already did), the recording page with the room's messages and the start/stop
 * button. Start and stop are commands to the server; the device's recordings arrive as voice
 * messages of the room, and the room's open and close broadcasts tell the pages when recording
 * really starts or ends.
 */
public class AudioRecordingActivity extends BaseActivity implements AudioFragmentListener {
    /** Start recording (the start page or the recording page while idle). */
    public static final int ACTION_START = 0;
    /** Stop recording. */
    public static final int ACTION_STOP = 10;

    private Device device;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_recording);
        // The device is read under AudioStartFragment.DEVICE_ARG_KEY without a null check, so
        // launching without it crashes on the next line.
        device = (Device) getIntent().getSerializableExtra(AudioStartFragment.DEVICE_ARG_KEY);
        ((TextView) findViewById(R.id.header_title)).setText(device.name);
        findViewById(R.id.header_back).setOnClickListener(v -> finish());
        // On recreation the fragment manager restores the page that was showing, so a page is
        // chosen only on first creation.
        if (savedInstanceState == null) {
            if (device.state.voice_status == 1) {
                showRecordingPage();
            } else {
                showStartPage();
            }
        }
    }

    private void showStartPage() {
        AudioStartFragment f = AudioStartFragment.newInstance();
        f.setDevice(device);
        // commitAllowingStateLoss lets the swap run even after the state was saved, at the cost of
        // that swap being lost if the activity is then restored.
        getSupportFragmentManager().beginTransaction().replace(R.id.layoutAudio, f).commitAllowingStateLoss();
    }

    @Override
    public void onVoiceAction(int action) {
        // Any action other than 0 or 10 is ignored without a message.
        if (action == ACTION_START) {
            showLoading(getString(R.string.please_wait));
            // The dialog shown above is closed in both CommandObserver paths, onNext and
            // onHttpError.
            subscribeRx(ActApiClient.getInstance()
                    .startAudioRecord(AllOnlineApp.sToken.access_token, device.imei, -1, AllOnlineApp.sAccount)
                    .compose(RxSchedulers.<RespBase>applySchedulers())
                    .compose(RxSchedulers.<RespBase>handleResponse())
                    .subscribeWith(new CommandObserver(R.string.audio_command_sent)));
        } else if (action == ACTION_STOP) {
            showLoading(getString(R.string.please_wait));
            // stopAudioRecord takes account, token and imei, an order different from
            // startAudioRecord's token, imei, -1 and account.
            subscribeRx(ActApiClient.getInstance()
                    .stopAudioRecord(AllOnlineApp.sAccount, AllOnlineApp.sToken.access_token, device.imei)
                    .compose(RxSchedulers.<RespBase>applySchedulers())
                    .compose(RxSchedulers.<RespBase>handleResponse())
                    .subscribeWith(new CommandObserver(R.string.audio_stop_sent)));
        }
    }

    /** The recording page: the room's messages and the start/stop button. */
    private void showRecordingPage() {
        AudioRecordingFragment f = AudioRecordingFragment.newInstance();
        f.setDevice(device);
        getSupportFragmentManager().beginTransaction().replace(R.id.layoutAudio, f).commitAllowingStateLoss();
    }

    /** The device records: the recording page follows the start page. */
    @Override
    public void onVoiceOpened() {
        // The same Device object was handed to the pages, so the recording page sees voice_status
        // 1 too.
        device.state.voice_status = 1;
        Toast.makeText(this, R.string.audio_recording_now, Toast.LENGTH_SHORT).show();
        showRecordingPage();
    }

    /** Says the command was sent, or why the server refused it. */
    private class CommandObserver extends RxObserver<RespBase> {
        /**
         * String resource shown when the command is accepted, different for start and stop.
         */
        private final int sent;

        CommandObserver(int sent) {
            this.sent = sent;
        }

        @Override
        public void onNext(RespBase resp) {
            // A reply only means the command went out; the page changes later, through
            // onVoiceOpened.
            dismissProgressDialog();
            Toast.makeText(AudioRecordingActivity.this, sent, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onHttpError(ExceptionHandle.ResponeThrowable e) {
            dismissProgressDialog();
            // The error's own message is shown and the page stays as it was.
            Toast.makeText(AudioRecordingActivity.this, e.getErrCodeMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
