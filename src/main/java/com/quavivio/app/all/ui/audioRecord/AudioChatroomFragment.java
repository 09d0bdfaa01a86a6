/*
 * Shows a chat room's messages in a pull-to-refresh list, sends new messages through a
 * ChatMessageSender, and switches audio between speaker and earpiece from the proximity sensor.
 * onCreate reads the arguments and registers the sensor, onCreateView builds the list, the
 * FragmentHandler and the sender, and onViewCreated starts initChat. Background threads fetch the
 * conversation and then post message 1 or 2 to FragmentHandler, which builds the adapter or
 * refreshes it on the main thread. The conversation, chatRoom and adapter fields are shared
 * between those threads and the UI. onDestroy removes listeners and pending handler work.
 */
package com.quavivio.app.all.ui.audioRecord;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.quavivio.app.all.R;
import com.quavivio.app.all.dialog.LoadingDialog;
import com.quavivio.app.newbusiness.model.response.CommunityUser;
import com.quavivio.app.all.share.ActionSheet;
import com.quavivio.app.all.share.ShareMenuItem;
import com.quavivio.app.all.ui.base.BaseFragment;
import com.quavivio.app.all.ui.im.EmLocationActivity;
import com.quavivio.app.all.ui.im.GmChatSettingsActivity;
import com.quavivio.app.newbusiness.ui.wallet.BindWechatActivity;
import com.quavivio.app.redpacket.activity.CreateRedPacketActivity;
import com.quavivio.app.redpacket.util.RedPacketInfo;
import com.google.gson.JsonObject;
import com.goomeim.adapter.ChatMessageAdapter;
import com.goomeim.chat.ChatHelper;
import com.goomeim.chat.ChatMessageSender;
import com.goomeim.chat.ChatRoomListener;
import com.goomeim.chat.MessageListItemClickListener;
import com.goomeim.chat.MessageListener;
import com.goomeim.chat.VoicePlayListener;
import com.goomeim.session.ChatNotifier;
import com.goomeim.session.ChatSessionManager;
import com.goomeim.ui.GroupChangeAdapter;
import com.goomeim.core.ChatMessageCenter;
import com.goomeim.utils.ChatUtils;
import com.goomeim.widget.GMChatExtendMenu;
import com.goomeim.widget.chatrow.ChatRowVoicePlayer;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.muzhi.camerasdk.PhotoPickActivity;
import com.muzhi.camerasdk.model.CameraSdkParameterInfo;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.garroria.im.chat.GMChatRoom;
import net.garroria.im.chat.GMClient;
import net.garroria.im.chat.GMConstant;
import net.garroria.im.chat.GMConversation;
import net.garroria.im.chat.GMMessage;
import net.garroria.im.chat.GMVoiceMessageBody;
import net.garroria.im.util.PathUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own proximity SensorEventListener: it is registered in onCreate and unregistered in
 * releaseListeners during onDestroy.
 */
public class AudioChatroomFragment extends BaseFragment implements SensorEventListener {
    final String tag = AudioChatroomFragment.class.getCanonicalName();
    private final int retryCount = 3;
    private final int maxRecordMillis = 130000;
    /**
     * Page size for both history reads: loadHistory when pulling down, and reloadMessages after
     * the settings screen returns 1000.
     */
    private final int pageLimit = 100;

    /**
     * The three arrays are read together by index, so an entry added to one must go at the same
     * index in the other two; menuTypes holds the MENU_ values that ExtendMenuListener.onClick
     * switches on.
     */
    protected int[] menuTitles = {
            R.string.attach_picture,
            R.string.attach_location,
            R.string.redpacket,};
    protected int[] menuIcons = {
            R.drawable.ease_chat_image_selector,
            R.drawable.ease_chat_location_selector,
            R.drawable.ease_chat_redpacket_selector,};
    protected int[] menuTypes = {
            MENU_PICTURE,
            MENU_LOCATION,
            MENU_REDPACKET,};

    /**
     * Set by captureImage just before the camera starts, then read when the REQUEST_IMAGE_CAPTURE
     * result arrives; no Bundle here saves it, so it lives only as long as this instance.
     */
    File imageFile;
    public static final String EXTRA_TO_APP = "to_appha";

    /**
     * Read from the "user_id" argument (0 when absent) and turned into a string to serve as the
     * conversation id, the room id and the group id.
     */
    long userId;
    /**
     * Replaced in onCreate by the "chatType" argument whenever arguments exist; if that key is
     * missing, getSerializable gives null, and isChatRoom then returns false.
     */
    GMConstant.ConversationType conversationType = GMConstant.ConversationType.CAROLVOICEROOM;
    protected ExtendMenuListener menuListener;
    protected ChatMessageAdapter adapter;
    private ChatMessageSender messageSender;
    PullToRefreshListView chatListView;
    /**
     * Written by worker threads in startMessageSync and fetchConversation, and read on the main
     * thread; it stays null until one of them returns.
     */
    GMConversation conversation;
    /**
     * Filled by the loadConversation thread for room types only; the red-packet menu entry needs
     * it for the occupant count.
     */
    GMChatRoom chatRoom;
    /**
     * loadHistory reads older pages only when this is true, and the pull listener sets it only
     * once a conversation exists.
     */
    private boolean isRefreshing = false;
    private boolean popupShowing = false;
    /**
     * Created in onCreateView on the main thread, so its messages are handled there; worker
     * threads post what=1 to build the adapter or what=2 to refresh it.
     */
    FragmentHandler handler;
    private View rootView;
    private CommunityUser selectedUser = null;
    private SensorManager sensorManager;
    private boolean isPaused = false;
    public static final int REQUEST_SELECT_USER = 10001;
    public static final int REQUEST_SELECT_GROUP = 10002;
    public static final int DELAY_MILLIS = 3000;
    /**
     * Any nonzero value makes updateStatusMessage put a placeholder voice row at the end of the
     * list, and 0 removes that row.
     */
    private int status = 0;

    public static CommunityUser sharedUser = null;
    /*消息状态*/
    public static final String EXTRA_STATUS = "EXTRA_STATUS";

    protected static final int REQUEST_LOCATION = 1;
    protected static final int REQUEST_IMAGE_CAPTURE = 2;
    private static final int REQUEST_MEMBER_SELECT = 10000;
    private static final int ITEM_TYPE_TEXT = 0;
    private static final int ITEM_TYPE_VOICE = 1;
    private static final int ITEM_TYPE_IMAGE = 2;

    /**
     * Called by ChatRowVoicePlayer when a clip ends, so that the next unheard incoming voice
     * message is marked listened and scrolled into view.
     */
    private VoicePlayListener playListener = new VoicePlayListener() {
        @Override
        public void onPlayFinished(int position) {
            // Example: playback ends at row 4, row 5 is a sent text and row 6 is a received voice
            // with listened 0, so nextPos is 6. The -1 returned when nothing matches fails the > 0
            // test.
            int nextPos = findNextUnlistenedVoice(position);
            if (nextPos > 0) {
                GMMessage nextMsg = adapter.getMessage(nextPos);
                if (nextMsg != null) {
                    JSONObject temp = new JSONObject();
                    try {
                        temp.put("garroria.ext.listened", 1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    nextMsg.setExt(temp.toString());
                    // Invalidating, not just notifying, makes the rows redraw and pick up the new
                    // listened flag.
                    adapter.notifyDataSetInvalidated();
                    chatListView.getRefreshableView().setSelection(nextPos);
                }
            }
        }
    };

    /**
     * Scans forward only, starting after the given position. A match must be received, be a voice
     * message and have garroria.ext.listened still 0; a missing key counts as 0.
     */
    private int findNextUnlistenedVoice(int position) {
        // A linear scan over the adapter's current rows, which includes the status placeholder
        // row; that row is marked listened, so it never matches.
        int size = adapter.getCount();
        for (int i = position + 1; i < size; i++) {
            GMMessage msg = adapter.getMessage(i);
            if (msg != null && msg.getDirection() == GMConstant.MsgDirection.RECEIVE
                    && msg.getBodyType() == GMConstant.MsgBodyType.VOICE
                    && ChatUtils.getIntExt(msg, "garroria.ext.listened", 0) == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Required by SensorEventListener; accuracy changes need no action here.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * A proximity reading of exactly 0 is treated as near, which routes sound to the earpiece; any
     * other value routes it back to the speaker.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event != null) {
            float[] its = event.values;
            if (its != null && its.length > 0) {
                // Only the proximity sensor is registered, but events from any other type are
                // ignored all the same.
                if (event.sensor != null && event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
                    if (its[0] == 0.0) {
                        ChatHelper.getInstance().setSpeakerphoneOn(false);
                        // The stream type changes only while a clip is playing and the player has
                        // not locked its stream type. 0 and 3 are the Android AudioManager values
                        // for the voice-call stream (the earpiece) and the music stream.
                        if (ChatRowVoicePlayer.isPlaying && !ChatRowVoicePlayer.getInstance().isStreamTypeLocked()) {
                            ChatRowVoicePlayer.getInstance().setAudioStreamType(0);
                        }
                    } else {
                        ChatHelper.getInstance().setSpeakerphoneOn(true);
                        if (ChatRowVoicePlayer.isPlaying && !ChatRowVoicePlayer.getInstance().isStreamTypeLocked()) {
                            ChatRowVoicePlayer.getInstance().setAudioStreamType(3);
                        }
                    }
                }
            }
        }
    }

    /**
     * Static and holding only a WeakReference, so messages still queued do not keep a destroyed
     * fragment alive. ITEM_TYPE_VOICE equals 1, so sendEmptyMessage(ITEM_TYPE_VOICE) selects
     * initAdapter.
     */
    static class FragmentHandler extends Handler {
        private WeakReference<AudioChatroomFragment> fragmentRef;

        FragmentHandler(AudioChatroomFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            AudioChatroomFragment fragment = fragmentRef.get();
            // Once the fragment has been collected, the message is dropped.
            if (fragment != null) {
                switch (msg.what) {
                    case 1:
                        fragment.initAdapter();
                        break;
                    case 2:
                        fragment.updateConversation();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments are those written by newInstance, under the same keys.
        Bundle bundle = getArguments();
        if (bundle != null) {
            userId = bundle.getLong("user_id", 0L);
            conversationType = (GMConstant.ConversationType) bundle.getSerializable("chatType");
            status = bundle.getInt(EXTRA_STATUS, 0);
        }
        // The listener is registered here and released in onDestroy through releaseListeners,
        // which also turns the speakerphone back on.
        Object object = getActivity().getSystemService(Context.SENSOR_SERVICE);
        if (object != null && object instanceof SensorManager) {
            sensorManager = (SensorManager) object;
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY),
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The list and the handler must both exist before onViewCreated calls initChat, whose
        // threads post to the handler and touch chatListView.
        rootView = inflater.inflate(R.layout.fragment_audio_chatroom, container, false);
        initListView(rootView);
        handler = new FragmentHandler(this);
        // The sender uses userId and conversationType read in onCreate; each send method below
        // needs it, so none of them works before this runs.
        messageSender = new ChatMessageSender(getContext(), userId, conversationType);
        messageSender.setSendCallback(sendCallback);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Started only after the view exists, because the thread results end in initAdapter, which
        // binds to chatListView.
        initChat();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is null until the handler runs initAdapter, so a resume that comes before
        // the conversation loads skips this refresh.
        if (adapter != null) {
            adapter.refresh();
        }
        if (isChatRoom()) {
            ChatSessionManager.getInstance().resetRoom(String.valueOf(userId));
        }

        // Any exception from the notifier is printed and swallowed, so the resume still completes.
        try {
            ChatNotifier session = ChatHelper.getInstance().getNotifier();
            if (session != null) {
                session.reset();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Playback is stopped whenever the fragment stops, so audio does not go on once it is no
        // longer visible.
        if (ChatRowVoicePlayer.isPlaying) {
            ChatRowVoicePlayer.getInstance().stop();
        }
    }

    @Override
    public void onDestroy() {
        // Listeners go first, then the queued handler messages, so no initAdapter or
        // updateConversation runs against a destroyed view.
        releaseListeners();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (isChatRoom()) {
            ChatSessionManager.getInstance().resetRoom(String.valueOf(userId));
            ChatSessionManager.getInstance().release();
        }
        super.onDestroy();
    }

    /** The room's messages with no status row. */
    public static AudioChatroomFragment newInstance(long userId, GMConstant.ConversationType type) {
        return newInstance(userId, type, 0);
    }

    //创建一个新实例
    public static AudioChatroomFragment newInstance(long userId, GMConstant.ConversationType type, int status) {
        // The keys used here must match the ones onCreate reads: "user_id", "chatType" and
        // EXTRA_STATUS.
        AudioChatroomFragment chatFragment = new AudioChatroomFragment();
        Bundle args = new Bundle();
        args.putLong("user_id", userId);
        args.putSerializable("chatType", type);
        args.putInt(EXTRA_STATUS, status);
        chatFragment.setArguments(args);
        return chatFragment;
    }

    private void initListView(View v) {
        chatListView = (PullToRefreshListView) v.findViewById(R.id.listViewChat);
        // Only pulling at the top triggers a refresh, and that refresh loads older history.
        chatListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        if (conversationType == GMConstant.ConversationType.CHAT || conversationType == GMConstant.ConversationType.GROUP || !isChatRoom()) {
        }
        chatListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Without a conversation the flag stays as it is, and loadHistory ends the spinner
                // at once.
                if (conversation != null) {
                    isRefreshing = true;
                }
                loadHistory();
            }
        });
        if (chatListView.getRefreshableView() != null) {
            // Under TRANSCRIPT_MODE_NORMAL the list follows new rows only while its last row is
            // already visible.
            chatListView.getRefreshableView().setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        }
    }


    /**
     * True for the three room types CHATROOM, CLASSICROOM and CAROLVOICEROOM; false for every
     * other type, and for null.
     */
    private boolean isChatRoom() {
        return conversationType == GMConstant.ConversationType.CHATROOM
                || conversationType == GMConstant.ConversationType.CLASSICROOM || conversationType == GMConstant.ConversationType.CAROLVOICEROOM;
    }

    /**
     * Runs the read on ChatMessageCenter's handler, asking for up to pageLimit messages, starting
     * from the id of the first message shown. With an empty adapter there is no start message, so
     * nothing loads, but the spinner is still closed.
     */
    final void loadHistory() {
        if (conversation == null) {
            chatListView.onRefreshComplete();
            return;
        }
        ChatMessageCenter.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (isRefreshing) {
                    GMMessage start = adapter.getFirstMessage();
                    if (start != null) {
                        List<GMMessage> messages = conversation.loadMoreMsgFromDB(start.getMsgId(), pageLimit);
                        if (messages != null && !messages.isEmpty()) {
                            adapter.addMessages(messages);
                        }
                    }
                }
                // The pull-to-refresh view is a UI object, so it is completed through post on its
                // own thread, and whether any rows loaded makes no difference.
                chatListView.post(new Runnable() {
                    @Override
                    public void run() {
                        chatListView.onRefreshComplete();
                    }
                });
            }
        });
    }

    /**
     * Room types start fetching the room object, every type starts the conversation sync and the
     * message listener, and each type then adds its own listener; group removal or destruction
     * closes the screen.
     */
    private void initChat() {
        //加入聊天室 
        if (isChatRoom()) {
            loadConversation(userId);
        }
        startMessageSync();
        if (conversationType == GMConstant.ConversationType.CHAT) {
        } else if (conversationType == GMConstant.ConversationType.GROUP) {
            GMClient.getInstance().groupManager().getGroup(String.valueOf(userId));
            groupChangeListener = new GroupChangeListener();
            GMClient.getInstance().groupManager().addGroupChangeListener(groupChangeListener);
        } else if (isChatRoom()) {
            ChatHelper.getInstance().addChatRoomListener(roomListener);
        }
    }


    /**
     * The result arrives on a plain thread; until it does, chatRoom stays null and the red-packet
     * entry does nothing.
     */
    private void loadConversation(final long hxId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                chatRoom = GMClient.getInstance().chatroomManager().getChatRoom(String.valueOf(hxId), true);
            }
        }).start();
    }

    private void startMessageSync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A chat room's conversation is there once the room is joined (the monitor joins
                // it before opening the room). Other types look it up and may create it (third
                // argument true).
                if (isChatRoom()) {
                    conversation = GMClient.getInstance().chatManager().getConversation(String.valueOf(userId), conversationType, true);
                } else {
                    conversation = GMClient.getInstance().chatManager().getConversation(String.valueOf(userId), conversationType, true);
                }
                // Sent even when getConversation returned null, so initAdapter always runs on the
                // main thread once this lookup is done.
                handler.sendEmptyMessage(ITEM_TYPE_VOICE);
            }
        }).start();
        // Registered at once on the caller's thread, so messages can arrive before the adapter
        // exists; updateConversation allows for that.
        ChatHelper.getInstance().addMessageListener(messageListener);
    }

    /**
     * Builds a new adapter over the current conversation and hands it to the ChatRowVoicePlayer
     * singleton, so playback can continue to the next clip; each later call replaces both the
     * list's adapter and the player's.
     */
    private void initAdapter() {
        adapter = new ChatMessageAdapter(getContext(), userId, conversationType, conversation,
                chatListView.getRefreshableView());
        adapter.setShowNickname(true);
        /*隐藏bd*/
        adapter.setShowRedDot(false);
        adapter.setItemClickListener(adapterListener);
        ChatRowVoicePlayer.getInstance().setAdapter(adapter);
        ChatRowVoicePlayer.getInstance().setPlayListener(playListener);
        chatListView.setAdapter(adapter);
    }

    /**
     * With no conversation yet, it fetches one and returns here through what=2,
     * updateConversation, refreshMessages. Otherwise it updates the status row and then refreshes
     * the rows.
     */
    final void refreshMessages() {
        if (conversation == null) {
            fetchConversation();
            return;
        }
        updateStatusMessage();
        // The list follows the new rows only when its last visible row is within 2 of the end.
        // Example: with 50 rows and last visible 48, 48 + 2 >= 50, so it selects the last row;
        // with last visible 40, 42 < 50, so a plain refresh keeps the scroll position.
        if (adapter != null) {
            // keep the list pinned to the bottom only when the user is already near it
            if (chatListView.getRefreshableView() != null
                    && chatListView.getRefreshableView().getLastVisiblePosition() + 2 >= adapter.getCount()) {
                adapter.refreshSelectLast();
            } else {
                adapter.refresh();
            }
        }
    }

    /**
     * It posts what=2 only for a non-null result, so a failed lookup ends the cycle without a
     * retry.
     */
    private void fetchConversation() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                conversation = GMClient.getInstance().chatManager().getConversation(String.valueOf(userId), conversationType, true);
                if (conversation != null) {
                    handler.sendEmptyMessage(2);
                }
            }
        }).start();
    }

    /**
     * Runs on the main thread from what=2, both for new messages and after fetchConversation.
     */
    private void updateConversation() {
        if (adapter != null && conversation != null) {
            adapter.setConversation(conversation);
        }
        if (conversation != null) {
            refreshMessages();
        }
    }

    /**
     * Created on first use and then reused for every later call.
     */
    private LoadingDialog loadingDialog;

    /**
     * The dialog is set to dismiss itself, with a timeout value of 30000, and any exception from
     * showing it is swallowed, so a failed show never stops the resend.
     */
    private void showLoading(String text) {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(getContext());
            loadingDialog.setAutoDismiss(true);
            loadingDialog.setTimeout(30000);
        }
        try {
            loadingDialog.showWithMessage(text);
        } catch (Exception e) {
        }
    }

    final void hideLoading() {
        if (loadingDialog != null && loadingDialog.isDialogShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Row callbacks from the adapter: the resend icon retries a failed message, and a long press
     * opens the message menu.
     */
    private MessageListItemClickListener adapterListener = new MessageListItemClickListener() {
        @Override
        public void onResendClick(GMMessage msg) {
            resendFailedMessage(msg);
        }

        @Override
        public void onBubbleLongClick(GMMessage msg) {
            showMessageMenu(msg);
        }
    };

    /**
     * The dialog is shown on the main thread, then the resend and the hide both run on
     * ChatMessageCenter's handler in that order.
     */
    private void resendFailedMessage(final GMMessage msg) {
        showLoading(getString(R.string.please_wait));
        ChatMessageCenter.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                retryMessage(msg);
                hideLoading();
            }
        });
    }

    /**
     * A long press on a voice row stops whatever clip is playing, even when it is another row's,
     * before the menu opens.
     */
    private void showMessageMenu(final GMMessage msg) {
        if (msg != null && msg.getBodyType() == GMConstant.MsgBodyType.VOICE
                && ChatRowVoicePlayer.isPlaying) {
            ChatRowVoicePlayer.getInstance().stop();
        }
        if (msg == null || msg.getMsgBody() == null) {
            return;
        }
        ArrayList<ShareMenuItem> menuItems = new ArrayList<>();

        // copyItem stays null, so in every branch the menu holds the single delete entry.
        ShareMenuItem copyItem = null;
        ShareMenuItem deleteItem = new ShareMenuItem(R.string.em_message_delete, false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteConfirm(msg);
            }
        });
        switch (msg.getBodyType()) {
            case VOICE:
                if (copyItem != null) {
                    menuItems.add(copyItem);
                }
                menuItems.add(deleteItem);
                break;
            default:
                menuItems.add(deleteItem);
                break;
        }
        popupShowing = true;
        ActionSheet.show(getContext(), rootView, 0,
                menuItems, true, new PopupWindow.OnDismissListener[0]);
    }

    /**
     * Asks before deleting; only tapping the confirm item calls deleteMessage.
     */
    private void showDeleteConfirm(final GMMessage msg) {
        if (msg == null || msg.getMsgBody() == null) {
            return;
        }
        ShareMenuItem item = new ShareMenuItem(R.string.em_message_delete_sure, true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteMessage(msg);
            }
        });
        ActionSheet.showConfirm(getContext(), rootView, R.string.em_message_delete_confirm, item, null, true);
    }

    private void deleteMessage(final GMMessage msg) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The cached copy is looked up by message id with true as the second argument, and
                // deleted from the conversation on a plain thread.
                boolean success = conversation.deleteMsg(conversation.getCachedMsg(msg.getMsgId(), true));
                // On success, what=1 rebuilds the adapter from the conversation through
                // initAdapter; on failure the list is left unchanged.
                if (success) {
                    handler.sendEmptyMessage(ITEM_TYPE_VOICE);
                }
            }
        }).start();
    }

    private void setMenuItems(ArrayList<ShareMenuItem> menuItems1) {
    }

    private ChatMessageSender.SendCallback sendCallback = new ChatMessageSender.SendCallback() {
        @Override
        public void onSendComplete(boolean success) {
            if (success) {
                // The selection is posted so it happens after the list has laid out the new row; a
                // failed send changes nothing.
                chatListView.getRefreshableView().post(new Runnable() {//fix to bottom page if listview is scrolling.
                    @Override
                    public void run() {
                        chatListView.getRefreshableView().setSelection(adapter.getCount());
                    }
                });
                clearPlaceholder();
            }
        }
    };


    private boolean isWechatBound() {
        return true;
    }

    /**
     * Opens the picker for up to 9 images, with the camera and cropping on; the paths come back
     * under request code 200, inside "extra_camerasdk_parameter".
     */
    protected void pickImages() {
        CameraSdkParameterInfo params = new CameraSdkParameterInfo();
        params.setSingle_mode(false);
        params.setShow_camera(true);
        params.setMax_image(9);
        params.setCroper_image(true);
        params.setFilter_image(false);
        Intent intent = new Intent(getContext(), PhotoPickActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("extra_camerasdk_parameter", params);
        bundle.putBoolean("from_im", true);
        intent.putExtras(bundle);
        startActivityForResult(intent, 200);
    }

    protected void captureImage() {
        if (!ChatUtils.isSdCardExist()) {
            Toast.makeText(getContext(), R.string.sd_card_does_not_exist, Toast.LENGTH_SHORT).show();
            return;
        }
        // The name is the current user id followed by the time in milliseconds and ".jpg", under
        // the IM image path; mkdirs makes sure that folder exists before the camera writes to it.
        imageFile = new File(PathUtil.getInstance().getImagePath(), GMClient.getInstance().getCurrentUserId()
                + System.currentTimeMillis() + ".jpg");
        imageFile.getParentFile().mkdirs();
        startActivityForResult(
                new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(
                        MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile)), REQUEST_IMAGE_CAPTURE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_IMAGE_CAPTURE) {
                // The file is sent only if the camera really wrote it; the send is queued on
                // ChatMessageCenter's handler.
                if (imageFile != null && imageFile.exists()) {
                    ChatMessageCenter.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            sendImageFromUri(Uri.fromFile(imageFile));
                        }
                    });
                }
            } else if (requestCode == 200) {
                if (data != null) {
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        CameraSdkParameterInfo info = (CameraSdkParameterInfo) bundle
                                .getSerializable("extra_camerasdk_parameter");
                        ArrayList<String> imagePathList = info.getImage_list();
                        if (imagePathList != null) {
                            // Each non-empty path is sent as its own image message, in list order.
                            for (String path : imagePathList) {
                                if (!TextUtils.isEmpty(path)) {
                                    sendImage(path);
                                }
                            }
                        }
                    }
                }
            } else if (requestCode == REQUEST_LOCATION) {
                double latitude = data.getDoubleExtra("latitude", 0);
                double longitude = data.getDoubleExtra("longitude", 0);
                String locationAddress = data.getStringExtra("textAddress");
                // Casting to int drops the fractions, so any point whose latitude and longitude
                // both lie strictly between -1 and 1 counts as no location. Example: 0.5 and 0.3
                // give 0 and 0, so the toast is shown; 31.2 and 121.4 are sent.
                if ((int) latitude == 0 && (int) longitude == 0) {
                    Toast.makeText(getContext(), R.string.unable_to_get_loaction, Toast.LENGTH_SHORT).show();
                } else {
                    sendLocation(latitude, longitude, locationAddress);
                }
            } else if (requestCode == REQUEST_SELECT_USER) {
                if (null != data && data.hasExtra("userName")) {
                    data.getLongExtra("user_id", -1);
                    data.getStringExtra("userName");
                }
            }
        } else if (resultCode == 1001) {
            // Result code 1001 is acted on only for request code 3, which openChatSettings uses.
            if (requestCode != 3) {
                return;
            }
            if (data != null) {
                String textContent = data.getStringExtra("data_text");
                if (null == textContent) {
                    textContent = "";
                }
                // A missing "data_text" becomes "", so the message is then just the group_at_all
                // string followed by a space.
                sendRoomText(getString(R.string.group_at_all) + " " + textContent);
            }
        } else if (resultCode == 1000) {
            // Result code 1000 from the settings screen reloads the latest page of messages.
            if (requestCode == 3) {
                reloadMessages();
            }
        }

    }

    private void reloadMessages() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Reads the latest page of pageLimit messages (the IM keeps the room's messages on
                // the phone as they arrive), on a plain thread. The adapter is called from that thread.
                List<GMMessage> messages = GMClient.getInstance().chatManager().getConversation(String.valueOf(userId), conversationType, true).loadMoreMsgFromDB(Long.MAX_VALUE, pageLimit);
                adapter.addMessages(messages);
            }
        }).start();
    }

    class ExtendMenuListener implements GMChatExtendMenu.ExtendMenuItemClickListener {

        @Override
        public void onClick(int itemId, View view) {
            // Image capture, the picker and the location screen send their results back to
            // onActivityResult under REQUEST_IMAGE_CAPTURE, 200 and REQUEST_LOCATION.
            switch (itemId) {
                case MENU_CAMERA:
                    captureImage();
                    break;
                case MENU_PICTURE:
                    pickImages();
                    break;
                case MENU_LOCATION:
                    Intent intent = new Intent(getContext(), EmLocationActivity.class);
                    intent.putExtra("from", "chat_get_my_location");
                    startActivityForResult(intent, REQUEST_LOCATION);
                    break;
                case MENU_REDPACKET:
                    if (!isWechatBound()) {
                        Intent s = new Intent(getContext(), BindWechatActivity.class);
                        s.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                        startActivity(s);
                        return;
                    }
                    // A one-to-one chat opens the red-packet screen with display type 3 and the
                    // peer's id; room types use display type 1 and the occupant count. These are
                    // the display types showRedPacketNotice checks.
                    if (conversationType == GMConstant.ConversationType.CHAT) {
                        Intent intentRedPacket = new Intent(getContext(), CreateRedPacketActivity.class);
                        intentRedPacket.putExtra("extra_type_display", 3);
                        intentRedPacket.putExtra("extra_specified_id", String.valueOf(userId));
                        startActivity(intentRedPacket);
                    } else {
                        // The room has not loaded yet, so the tap does nothing.
                        if (chatRoom == null) {
                            break;
                        }
                        if (isChatRoom()) {
                            Intent intentRedPacket = new Intent(getContext(), CreateRedPacketActivity.class);
                            intentRedPacket.putExtra("extra_type_display", 1);
                            intentRedPacket.putExtra("extra_people_count", chatRoom.getOccupantsCount());
                            intentRedPacket.putExtra("extra_specified_id", String.valueOf(userId));
                            startActivity(intentRedPacket);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void openChatSettings() {
        Intent intent = new Intent(getContext(), GmChatSettingsActivity.class);
        intent.putExtra("user_id", userId);
        // request code 3 is handled in onActivityResult for the settings results
        startActivityForResult(intent, 3);
    }

    private void clearPlaceholder() {
    }

    protected void sendText(String content) {
        // Each send method below passes its call straight to messageSender, so each needs
        // onCreateView to have run first.
        messageSender.sendText(content);
    }

    public void sendRoomText(String content) {
        // Does nothing for types other than the three room types.
        if (!isChatRoom()) return;
        messageSender.sendRoomText(content);
    }

    protected void sendTextWithExt(String content, String ext) {
        messageSender.sendTextWithExt(content, ext);
    }

    protected void sendTextWithCode(String content, int errCode) {
        messageSender.sendTextWithCode(content, errCode);
    }

    protected void sendImage(String imagePath) {
        messageSender.sendImage(imagePath);
    }

    protected void sendRedPacketNotice(int packetType, String redpacketId, String helloWords) {
        messageSender.sendRedPacketNotice(packetType, redpacketId, helloWords);
    }

    protected void sendLocation(double latitude, double longitude, String address) {
        messageSender.sendLocation(latitude, longitude, address);
    }

    protected void sendTextWithExtAndCode(String content, String ext, int errCode) {
        messageSender.sendTextWithExtAndCode(content, ext, errCode);
    }

    protected void sendVoice(String savedFileName) {
        messageSender.sendVoice(savedFileName);
    }

    protected void sendMessageWithExt(GMMessage msg, JsonObject msgExtensions) {
        messageSender.sendMessageWithExt(msg, msgExtensions);
    }

    private void sendCustomMessage(String event, String content, String customExt, int flag) {
        messageSender.sendCustomMessage(event, content, customExt, flag);
    }

    public void sendMessage(GMMessage msg) {
        messageSender.sendMessage(msg);
    }

    protected void sendImageFromUri(Uri imageUri) {
        messageSender.sendImageFromUri(imageUri);
    }

    protected void sendFileFromUri(Uri fileUri) {
        messageSender.sendFileFromUri(fileUri);
    }

    private void retryMessage(GMMessage msg) {
        messageSender.resendMessage(msg);
    }

    /**
     * Drafts are cleared only for one-to-one chats.
     */
    private void clearChatDraft() {
        if (conversationType == GMConstant.ConversationType.CHAT) {
            messageSender.clearDraft();
        }
    }

    /**
     * && binds tighter than ||, so type 1 always passes and type 3 passes only for this
     * conversation. Example: display type 3, toChatId "42" and userId 42 give a match, so the
     * notice is sent and the info is saved on a plain thread.
     */
    private void showRedPacketNotice(final RedPacketInfo info) {
        //红包通知消息显示类型，1：聊天室，2：不显示，3：指定用户显示
        if (info != null && (info.getDisplay_type() == 1
                || info.getDisplay_type() == 3 && info.getToChatId().equals(String.valueOf(userId)))) {
            sendRedPacketNotice(info.getPacket_type(), info.getRedpacket_id(), info.getHello_words());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ChatUtils.saveRedPacketInfo(getContext(), info);
                }
            }).start();
        }
    }

    private GroupChangeListener groupChangeListener;

    /**
     * These callbacks are moved onto the UI thread, and the screen closes only when the group id
     * matches this conversation's id.
     */
    class GroupChangeListener extends GroupChangeAdapter {
        @Override
        public void onUserRemoved(final String groupId, String groupName) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (String.valueOf(userId).equals(groupId)) {
                        getActivity().finish();
                    }
                }
            });
        }

        @Override
        public void onGroupDestroyed(final String groupId, String groupName) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (String.valueOf(userId).equals(groupId)) {
                        getActivity().finish();
                    }
                }
            });
        }
    }


    private void releaseListeners() {
        if (ChatMessageCenter.getInstance().getHandler() != null) {
            // removeCallbacksAndMessages(null) clears every pending task on the shared
            // ChatMessageCenter handler, not only the ones this fragment queued.
            ChatMessageCenter.getInstance().getHandler().removeCallbacksAndMessages(null);
        }
        if (groupChangeListener != null)
            GMClient.getInstance().groupManager().removeGroupChangeListener(groupChangeListener);
        if (roomListener != null) {
            ChatHelper.getInstance().removeChatRoomListener(roomListener);
        }
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
            // Turns the speakerphone back on so that an earpiece choice made from a near reading
            // does not outlast the screen.
            ChatHelper.getInstance().setSpeakerphoneOn(true);
        }
        ChatHelper.getInstance().removeMessageListener(messageListener);
        // The listener is set to null after it has been removed from ChatHelper.
        messageListener = null;
    }

    public void setStatus(int status) {
        this.status = status;
        // Applies the new status at once: the status row is updated and the list is refreshed.
        refreshMessages();
    }

    private void updateStatusMessage() {
        if (conversation == null) {
            Log.w("wct", "conversation = null!!!");
            return;
        }
        Log.w("wct", "mStatus = " + status + " , toChatUserId = " + userId);
        long timestamp = System.currentTimeMillis();
        // When status is not 0, an existing placeholder from the same sender only gets a fresh
        // timestamp; otherwise a new one is built. Timestamps are in seconds, for example 12345678
        // ms becomes 12345.
        if (status != 0) {
            GMMessage msg = null;
            if (adapter != null) {
                msg = adapter.getStatusMessage();
            }
            if (msg != null && msg.getFrom() == userId) {
                msg.setTimestamp(timestamp / 1000);
                Log.w("wct", "复用一个菊花 toChatUserId = " + userId);
            } else {
                GMMessage statusMessage = new GMMessage();
                statusMessage.setBodyType(GMConstant.MsgBodyType.VOICE);
                statusMessage.setMsgId(323232L);
                statusMessage.setStatus(GMConstant.MsgStatus.PENDING);
                statusMessage.setTimestamp(timestamp / 1000);
                statusMessage.setDirection(GMConstant.MsgDirection.RECEIVE);
                statusMessage.setRead(true);
                statusMessage.setFrom(userId);
                statusMessage.setChatType(conversationType);
                JSONObject temp = new JSONObject();
                try {
                    // Marking the placeholder as listened keeps findNextUnlistenedVoice from
                    // picking it when playback continues.
                    temp.put("garroria.ext.listened", 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                statusMessage.setExt(temp.toString());
                GMVoiceMessageBody body = new GMVoiceMessageBody();
                body.setDuration(30);
                body.setDownloadStatus(GMConstant.MsgDownloadStatus.DOWNLOADING);
                statusMessage.setMsgBody(body);
                if (adapter != null) {
                    adapter.setStatusMessage(statusMessage);
                }
                Log.w("wct", "new 一个菊花");
            }
        } else {
            if (adapter != null) {
                adapter.setStatusMessage(null);
            }
            Log.w("wct", "隐藏菊花");
        }
    }

    static final int MENU_CAMERA = 1;
    static final int MENU_PICTURE = 2;
    static final int MENU_LOCATION = 3;
    static final int MENU_REDPACKET = 4;

    private MessageListener messageListener = new MessageListener() {
        @Override
        public void onMessageReceived(List<GMMessage> list) {
            // Every batch of received messages, whatever it holds, leads to one refresh through
            // what=2 on the main thread.
            handler.sendEmptyMessage(2);
        }
    };
    /**
     * Registered for room types in initChat and removed in releaseListeners; a successful join
     * needs no action here.
     */
    private ChatRoomListener roomListener = new ChatRoomListener() {
        @Override
        public void joinSucceed() {
        }
    };

}
