/*
 * Shows a device's voice-intercom chat records in a pull-to-refresh list and lets the user start a
 * recording for a chosen duration or stop the current one. onCreate binds the views and wires
 * their listeners, reads the DeviceInfo extra to get the group id and the first record state,
 * starts a background RecordThread, and registers an IM listener. After that, a one-second
 * MSG_TICK loop animates the "recording" text. The recordState field drives updateStateViews and
 * the action button's behaviour, and is passed to the adapter together with conversation.
 * AudioHandler holds the activity weakly and runs the adapter refreshes and the ticks on the
 * thread that created it. Start and stop requests go through ActApiClient Rx calls, and
 * StartRecordCallback and StopRecordCallback receive their results.
 */
package com.quavivio.app.all.ui.audioRecord.newUI;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.AppSession;
import com.quavivio.app.all.R;
import com.quavivio.app.all.data.ActApiClient;
import com.quavivio.app.all.data.RxSchedulers;
import com.quavivio.app.all.log.AppConfigs;
import com.quavivio.app.all.model.bean.DeviceInfo;
import com.quavivio.app.all.share.ActionSheet;
import com.quavivio.app.all.share.ShareMenuItem;
import com.quavivio.app.all.ui.base.BaseActivity;
import com.quavivio.app.newbusiness.model.response.RespBase;
import com.quavivio.app.all.util.AudioPlayer;
import com.quavivio.app.all.util.ActivityUtils;
import com.quavivio.app.all.util.ListStyler;
import com.goomeim.client.ImClient;
import com.goomeim.core.ChatMessageCenter;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshRecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import net.garroria.im.chat.GMConstant;
import net.garroria.im.chat.GMConversation;

/**
 * Description:以列表形式展示语音对讲的聊天记录
 */

public class AudioListActivity extends BaseActivity {

    /**
     * Values of recordState; the first one comes from the device's voice status, and the callbacks
     * and receivers may change it later.
     */
    public static final int STATE_CLOSED = 0;
    public static final int STATE_RECORDING = 1;
    public static final int STATE_OPENING = 2;
    public static final int STATE_CLOSING = 3;
    public static final int STATE_HIDDEN = 4;
    public static final int STATE_RECORDING_ALT = 5; // 有时候是1，有时候是5

    /**
     * The what codes that AudioHandler dispatches; a code not listed in its switch is ignored.
     */
    private static final int MSG_NOOP = 0;
    private static final int MSG_REFRESH_ADAPTER = 1;
    private static final int MSG_REFRESH_ADAPTER_DELAYED = 2;
    private static final int MSG_TICK = 3;

    @BindView(R.id.audio_back)
    ImageView mBackImg;
    @BindView(R.id.audio_recyclerView)
    PullToRefreshRecyclerView mRecyclerViewWrapper;
    /**
     * The inner list of the pull-to-refresh wrapper, taken in setupViews; the adapter and the
     * scroll listener are attached to it, not to the wrapper.
     */
    private RecyclerView recyclerView;
    AudioListAdapter adapter;
    @BindView(R.id.audio_action_btn)
    ImageView mActionBtn;
    @BindView(R.id.audio_now_layout)
    View mNowLayout;
    @BindView(R.id.audio_now_txt)
    TextView mNowTxt;
    @BindView(R.id.audio_now_wait)
    TextView mNowWaitTxt;
    @BindView(R.id.audio_now_play)
    ImageView mNowPlayImg;
    AudioPlayer player;

    DeviceInfo device;
    /**
     * Voice group id of the device, or 0 when the intent carries no device.
     */
    long groupId;
    int recordState;
    long lastUpdateTime;

    GMConversation conversation;

    /**
     * Cycles through 0..3 to pick how many dots follow the recording text.
     */
    private int tickIndex = 0;

    private ImMessageListener imMessageListener;

    /**
     * Created in a field initializer, so it is bound to the looper of the thread that constructs
     * the activity.
     */
    AudioHandler handler = new AudioHandler(this);
    GMConstant.ConversationType conversationType = GMConstant.ConversationType.CAROLVOICEROOM;
    /**
     * 语音录音开启、关闭的广播
     */
    private BroadcastReceiver stateReceiver = new StateReceiver(this);

    /**
     * Both voice flag actions go to one receiver; onDestroy unregisters it.
     */
    private void registerStateReceiver() {
        if (stateReceiver != null) {
            IntentFilter iF = new IntentFilter();
            iF.addAction("CAROL_VOICE_OPEN_FLAG");
            iF.addAction("CAROL_VOICE_CLOSE_FLAG");
            registerReceiver(stateReceiver, iF);
        }
    }

    private void unregisterStateReceiver() {
        if (stateReceiver != null) {
            unregisterReceiver(stateReceiver);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_list);
        ActivityUtils.setupActivity(this);
        ButterKnife.bind(this);

        setupViews();
        loadIntentData();
        registerStateReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterStateReceiver();
        // Removing the listener stops the IM client from calling into this destroyed activity.
        if (imMessageListener != null) {
            ImClient.getInstance().removeCallback(imMessageListener);
        }
        if (player != null) {
            player.release();
        }
    }

    private void setupViews() {
        // 只保持从底部滑起的操作
        mRecyclerViewWrapper.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        ListStyler.styleRefreshList(mRecyclerViewWrapper);
        mRecyclerViewWrapper.setScrollingWhileRefreshingEnabled(true);
        mRecyclerViewWrapper.setOnRefreshListener(new RefreshListener(this));
        // The adapter is created before it is attached, so refreshAdapter can use it from this
        // point on.
        adapter = new AudioListAdapter(AudioListActivity.this);
        recyclerView = mRecyclerViewWrapper.getRefreshableView();
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        mActionBtn.setOnClickListener(new ActionButtonListener(AudioListActivity.this));
        mBackImg.setOnClickListener(new BackButtonListener(this));

        recyclerView.addOnScrollListener(new ScrollListener(this));
        mNowPlayImg.setOnClickListener(new NowPlayListener(this));
    }


    private void loadIntentData() {
        device = (DeviceInfo) getIntent().getSerializableExtra("device_data");
        // With no device, groupId becomes 0 and recordState becomes 0 (STATE_CLOSED), which hides
        // the status bar.
        groupId = device != null ? device.getVoice_gid() : 0;
        recordState = device == null ? 0 : device.getVoice_status();
        initData();
        // updateStateViews runs after the state is read, so the first layout matches the device's
        // voice status.
        updateStateViews();
        // Starts the tick loop; tickRecordingText posts the next tick each time it runs.
        handler.sendEmptyMessageDelayed(MSG_TICK, 1000);
    }

    private void initData() {
        // RecordThread runs off the main thread; the IM listener is added right after it is
        // started, without waiting for it.
        new Thread(new RecordThread(this)).start();
        imMessageListener = new ImMessageListener(this);
        ImClient.getInstance().addCallback(imMessageListener);
    }

    private void refreshAdapter() {
        if (adapter != null) {
            adapter.setData(conversation, recordState);
        }
    }

    /**
     * Removing the pending message and posting a new one merges bursts into one update; for
     * example, calls at 0, 20 and 40 ms give a single refresh at 90 ms.
     */
    final void scheduleAdapterRefresh() {
        handler.removeMessages(MSG_REFRESH_ADAPTER_DELAYED);
        handler.sendEmptyMessageDelayed(MSG_REFRESH_ADAPTER_DELAYED, 50);
    }

    private void refreshAdapterFromHandler() {
        if (adapter != null) {
            adapter.setData(conversation, recordState);
        }
    }

    /**
     * States 3 and 5 change only the text and keep the visibility left by the previous state; any
     * other value changes nothing.
     */
    final void updateStateViews() {
        switch (recordState) {
            case STATE_CLOSED:
                // 隐藏
                mNowLayout.setVisibility(View.GONE);
                mActionBtn.setImageResource(R.drawable.audio_act_open);
                break;
            case STATE_RECORDING:
                mNowLayout.setVisibility(View.VISIBLE);
                mNowWaitTxt.setVisibility(View.GONE);
                mNowPlayImg.setVisibility(View.VISIBLE);
                mNowTxt.setText(getString(R.string.audio_now_record));
                mActionBtn.setImageResource(R.drawable.audio_act_close);
                break;
            case STATE_OPENING:
                mNowLayout.setVisibility(View.VISIBLE);
                mNowWaitTxt.setVisibility(View.VISIBLE);
                mNowPlayImg.setVisibility(View.GONE);
                mNowTxt.setText(getString(R.string.is_opening_recording));
                break;
            case STATE_CLOSING:
                mNowTxt.setText(getString(R.string.is_closing_recording));
                break;
            case STATE_HIDDEN:
                mNowLayout.setVisibility(View.GONE);
                break;
            case STATE_RECORDING_ALT:
                mNowTxt.setText(getString(R.string.audio_now_record));
                break;
            default:
                break;
        }
    }

    final void showRecordTimeMenu() {
        // Closed or hidden shows the duration menu, and both recording codes stop the recording;
        // the opening and closing states make a click do nothing.
        if (recordState == STATE_CLOSED || recordState == STATE_HIDDEN) {
            AppConfigs configs = AllOnlineApp.getAppConfig();
            if (!TextUtils.isEmpty(configs.getRecord_time())) {
                // The config value is a comma-separated list of seconds, for example "60,3600,-1".
                String[] items = configs.getRecord_time().split(",");
                ArrayList<ShareMenuItem> menuItems = new ArrayList<>(5);
                int duration;
                for (int i = 0; i < items.length; i++) {
                    try {
                        duration = Integer.parseInt(items[i]);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // One entry that cannot be parsed drops the whole menu, and no sheet is
                        // shown.
                        return;
                    }
                    // Entries that format to an empty string, such as "0", are left out of the
                    // menu.
                    String text = formatDuration(items[i]);
                    if (!TextUtils.isEmpty(text)) {
                        menuItems.add(new ShareMenuItem(text, true, new RecordTimeItemListener(this, duration)));
                    }
                }

                ActionSheet.show(this, mActionBtn, 0, menuItems, true);
            }

        } else if (recordState == STATE_RECORDING || recordState == STATE_RECORDING_ALT) {
            // 正在录制，点击按钮为关闭
            stopRecording();
        }
    }

    /**
     * -1 maps to the continuous-recording label; any other value is split into days, hours,
     * minutes and seconds, and zero parts are left out, so 90061 gives "1天1小时1分钟1秒" and 3600 gives
     * "1小时". Other negative values and unparsable input give "".
     */
    private String formatDuration(String seconds) {
        try {
            int time = Integer.parseInt(seconds);
            if (time == -1) {
                return "持续录音";
            } else {
                int day = 0, hour = 0, minute = 0;
                if (time >= 86400) {
                    day = time / 86400;
                    time = time % 86400;
                }
                if (time >= 3600) {
                    hour = time / 3600;
                    time = time % 3600;
                }
                if (time >= 60) {
                    minute = time / 60;
                    time = time % 60;
                }
                StringBuilder builder = new StringBuilder();
                if (day > 0) {
                    builder.append(day).append("天");
                }
                if (hour > 0) {
                    builder.append(hour).append("小时");
                }
                if (minute > 0) {
                    builder.append(minute).append("分钟");
                }
                if (time > 0) {
                    builder.append(time).append("秒");
                }
                return builder.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * device must be non-null here because its IMEI is sent; the given duration in seconds is
     * passed with the session token and account.
     */
    void requestRecordState(int recordTime) {
        subscribeRx(ActApiClient.getInstance().startAudioRecord(AppSession.getInstance().getToken(), device.getImei(), recordTime, AppSession.getInstance().getAccount())
                .compose(RxSchedulers.<RespBase>applySchedulers())
                .compose(RxSchedulers.<RespBase>handleResponse()).subscribeWith(new StartRecordCallback(this)));
    }

    private void stopRecording() {
        // The loading indicator is shown before the request; StopRecordCallback receives the
        // result.
        showLoading(getString(R.string.is_closing_recording));

        subscribeRx(ActApiClient.getInstance()
                .stopAudioRecord(AppSession.getInstance().getAccount(), AppSession.getInstance().getToken(), device.getImei())
                .compose(RxSchedulers.<RespBase>applySchedulers())
                .compose(RxSchedulers.<RespBase>handleResponse()).subscribeWith(new StopRecordCallback(this)));
    }

    /**
     * Without a conversation the pull refresh ends at once; otherwise RefreshRunnable is posted to
     * the chat message center's handler.
     */
    final void finishLoading() {
        if (conversation == null) {
            mRecyclerViewWrapper.onRefreshComplete();
        } else {
            ChatMessageCenter.getInstance().getHandler().post(new RefreshRunnable(this));
        }
    }

    /**
     * The visibility check means repeated calls don't restart the slide-in animation.
     */
    final void showActionButton() {
        if (mActionBtn.getVisibility() == View.GONE) {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.push_bottom_in);
            animation.setDuration(500);
            mActionBtn.startAnimation(animation);
            mActionBtn.setVisibility(View.VISIBLE);
        }
    }

    final void hideActionButton() {
        if (mActionBtn.getVisibility() == View.VISIBLE) {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.push_bottom_out);
            animation.setDuration(500);
            mActionBtn.startAnimation(animation);
            mActionBtn.setVisibility(View.GONE);
        }
    }

    private void tickRecordingText() {
        // Outside the two recording states the text is left unchanged, but the next tick is still
        // posted.
        if (recordState == STATE_RECORDING || recordState == STATE_RECORDING_ALT) {
            tickIndex++;
            // The index goes 1, 2, 3, then wraps from 4 to 0, so the dots show 1, 2, 3, then none.
            if (tickIndex == 4) {
                tickIndex = 0;
            }
            switch (tickIndex) {
                case 0:
                    mNowTxt.setText(getString(R.string.audio_now_record));
                    break;
                case 1:
                    mNowTxt.setText(getString(R.string.audio_now_record) + ". ");
                    break;
                case 2:
                    mNowTxt.setText(getString(R.string.audio_now_record) + ". . ");
                    break;
                case 3:
                    mNowTxt.setText(getString(R.string.audio_now_record) + ". . . ");
                    break;
            }
        }
        handler.sendEmptyMessageDelayed(MSG_TICK, 1000);
    }

    /**
     * The weak reference keeps queued messages from holding a finished activity; once it has been
     * collected, messages are dropped.
     */
    static class AudioHandler extends Handler {
        private WeakReference<AudioListActivity> activityRef;

        AudioHandler(AudioListActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            AudioListActivity activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    case MSG_REFRESH_ADAPTER:
                        activity.refreshAdapter();
                        break;
                    case MSG_REFRESH_ADAPTER_DELAYED:
                        activity.refreshAdapterFromHandler();
                        break;
                    case MSG_TICK:
                        activity.tickRecordingText();
                        break;
                }
            }
        }
    }
}
