/*
 * Shows the signed-in user's chat-room conversations in a list, and can pin a customer-service
 * conversation at position 0. Loading runs on a worker thread. loadConversations refills the
 * shared conversations list and the chatRooms map from the chat manager, then posts MSG_UPDATE_UI
 * to ActivityHandler, which refreshes the adapter on the main thread. Message and connection
 * listeners are added in onResume and removed in onDestroy, and they reload through
 * reloadIfLoggedIn. A chat room fetched from the server schedules a debounced
 * MSG_RELOAD_CONVERSATIONS. loadConversations posts to handler, so it relies on onViewsBound
 * having created it.
 */
package com.quavivio.app.all.tabinfo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LongSparseArray;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.R;
import com.quavivio.app.all.activity.BaseCommunityActivity;
import com.quavivio.app.all.adapter.GMConversationAdapter;
import com.quavivio.app.all.bean.TextSet;
import com.quavivio.app.framework.app.ActivityStateManager;
import com.quavivio.app.framework.app.BaseResultCallback;
import com.quavivio.app.framework.util.StringUtils;
import com.quavivio.app.util.ConfigUtils;
import com.goomeim.data.ConversationDataManager;
import com.goomeim.message.GMConnectionListener;
import com.goomeim.message.GMMessageListener2;
import com.goomeim.message.GMMessageManager;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chatui.Constant;
import com.hyphenate.chatui.ui.ChatActivity;
import com.hyphenate.chatui.ui.ConversationListFragment;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.muzhi.camerasdk.utils.FileUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.garroria.im.GMError;
import net.garroria.im.GMValueCallBack;
import net.garroria.im.chat.GMChatManager;
import net.garroria.im.chat.GMChatRoom;
import net.garroria.im.chat.GMChatRoomManager;
import net.garroria.im.chat.GMClient;
import net.garroria.im.chat.GMConstant;
import net.garroria.im.chat.GMConversation;
import net.garroria.im.chat.GMMessage;

/**
 * 消息列表页面
 */
public class GMTabInfoActivity extends BaseCommunityActivity implements BaseResultCallback {
    /**
     * Message code that ActivityHandler turns into two broadcasts followed by an adapter refresh.
     */
    private static final int MSG_UPDATE_UI = 0;
    /**
     * Static, so it is shared by every instance of this screen. It starts from the configured
     * help-desk name, and initCustomerService replaces it when a non-empty "customerId" preference
     * exists.
     */
    private static String customerServiceId = Constant.CustomerServiceConfig.helpDeskUsername;
    private GMConversationAdapter adapter;
    /**
     * The same list instance is handed to the adapter and is rewritten by the loader thread.
     * Mutations happen inside synchronized(conversations), so the field is final to keep that
     * monitor stable.
     */
    private final List<GMConversation> conversations = new ArrayList<>();
    private ListView conversationList;
    /**
     * When non-null, the click handlers treat list position 0 as this conversation rather than as
     * an adapter GMConversation.
     */
    private EMConversation customerConversation;
    /**
     * Keyed by the numeric form of each conversation id. It is filled from the local chat-room DB
     * during loads, and put replaces any earlier entry for the same id.
     */
    private LongSparseArray<GMChatRoom> chatRooms = new LongSparseArray<>();
    private HuanxinLoginBroadcastReceiver loginReceiver;
    /**
     * Created in onViewsBound and read by the loader thread to post results back to the main
     * thread.
     */
    private ActivityHandler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume picks up changes made while another screen, such as a chat
        // opened from this list, was in front.
        reloadIfLoggedIn();
        // The message listener is added in both branches, but the connection listener only when GM
        // IM is enabled. onDestroy mirrors this split so every add has a matching remove.
        if (ConfigUtils.isGMImEnabled()) {
            GMMessageManager.getInstance().addMessageListener(chatMessageListener);
            GMMessageManager.getInstance().addConnectionListener(connectionListener);
        } else {
            GMMessageManager.getInstance().addMessageListener(chatMessageListener);
        }
    }

    @Override
    public void onBackPressed() {
        // RESULT_OK is set before finish, so the caller sees the same result whether the system
        // back or the header back view (via onClick) closed the screen.
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_back:
                onBackPressed();
                break;

            default:
                break;
        }
    }

    @Override
    protected void initViews() {
        conversationList = (ListView) this.findViewById(R.id.conversation_list);
        super.initViews();
    }

    @Override
    protected void onViewsBound() {
        super.onViewsBound();
        titleView.setText(R.string.bottom_action_item_title_info);
        // The option view is hidden, yet it is still labelled and wired to copyMessageDb below, so
        // making it visible exposes the copy action.
        optionView.setVisibility(View.GONE);
        optionView.setText("DB");
        optionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyMessageDb();
            }
        });
        // A title tap joins chat room 5608 with the current location and the community user's name
        // and image. Both callbacks switch to the UI thread with runOnUiThread before showing a
        // Toast, because Toast must be shown from a Looper thread.
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                double longitude = AllOnlineApp.getCurrentLocation().getLongitude();
                double latitude = AllOnlineApp.getCurrentLocation().getLatitude();
                String name = AllOnlineApp.getCommunityUser().getName();
                String img = AllOnlineApp.getCommunityUser().getImg();
                GMClient.getInstance().chatroomManager().joinChatRoom(5608L, latitude, longitude, name, img, new GMValueCallBack() {
                    @Override
                    public void onSuccess(Object value) {
                        GMChatRoom chatRoom = (GMChatRoom) value;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(GMTabInfoActivity.this, "join 5608 success", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onError(final GMError error) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(GMTabInfoActivity.this, "join 5608 error, " + error.toString(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
            }
        });
        // The adapter receives the shared conversations list and whatever customerConversation
        // holds at this moment. Later values reach it through refreshAdapter.
        adapter = new GMConversationAdapter(this, conversations, customerConversation);
        conversationList.setAdapter(adapter);
        // The order matters: listeners and the receiver are set, then handler is created, and only
        // then does loadConversations start, since its thread ends by posting to handler.
        setConversationListeners();
        registerLoginReceiver();
        handler = new ActivityHandler(this);
        loadConversations();
    }

    /**
     * Copies the "MessageDB" file from the app's internal files directory to an external path on a
     * new thread, which keeps file I/O off the main thread. Completion is only logged, and the
     * copy's result is not checked.
     */
    private void copyMessageDb() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String src = getFilesDir().getAbsolutePath() + File.separator + "MessageDB";
                String dst = "/sdcard/dev_user/MessageDB";
                FileUtils.copyFile(src, dst);
                Log.i("dev_user", "copy db done");
            }
        }).start();
    }

    @Override
    protected int cancelToast() {
        // Supplies this screen's layout resource to the base activity.
        return R.layout.tab_activity_gminfo_layout;
    }

    @Override
    public void onRequestProgress(int curOffset) {

    }

    /**
     * Both listeners share one index mapping: with a customer conversation present, row 0 is that
     * conversation and every other row comes from adapter.getItem.
     */
    private void setConversationListeners() {
        conversationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (adapter != null) {
                    // The customer row opens ChatActivity with request code 0. When its id equals
                    // the configured help-desk username, robot greetings are loaded for
                    // customerServiceId before the chat starts.
                    if (customerConversation != null && position == 0) {
                        String convId = customerConversation.conversationId();
                        Intent intent = new Intent(GMTabInfoActivity.this, ChatActivity.class);
                        intent.putExtra("userId", convId);
                        intent.putExtra("chatType", customerConversation.getType());
                        if (convId.equals(Constant.CustomerServiceConfig.helpDeskUsername)) {
                            ConversationListFragment.loadRobotGreetings(customerServiceId);
                        }
                        startActivityForResult(intent, 0);
                    } else {
                        // The conversation is marked read before GMChatActivity opens, so the next
                        // reload (for example on resume) no longer counts its messages as unread.
                        final GMConversation conversation = (GMConversation) adapter.getItem(position);
                        if (conversation != null) {
                            conversation.markAllMessagesAsRead();

                            Intent intent = new Intent(GMTabInfoActivity.this, GMChatActivity.class);
                            intent.putExtra("userId", conversation.conversationId());
                            intent.putExtra("chatType", conversation.getType());
                            startActivity(intent);
                        }
                    }
                }
            }
        });

        conversationList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, int position,
                                           long id) {
                // A long press on the pinned customer row is consumed with no menu, so that
                // conversation cannot be deleted from here.
                if (adapter.getCustomerConversation() != null && position == 0) {
                    return true;
                }
                final TextSet textSet;
                final GMConversation conversation = (GMConversation) adapter.getItem(position);

                if (conversation != null) {
                    // Always false here, so the menu entry is built as non-muted.
                    boolean isMute = false;
                    textSet = new TextSet(R.string.em_delete_group_msg, isMute,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Local state is touched only if deleteConversation reports
                                    // success: the list reloads and ConversationDataManager drops
                                    // the id. On failure only a Toast is shown.
                                    if (GMClient.getInstance().chatManager().deleteConversation
                                            (conversation.conversationId(), true)) {
                                        reloadIfLoggedIn();
                                        ConversationDataManager.getInstance().removeConversation(conversation.conversationId());
                                        Toast.makeText(GMTabInfoActivity.this,
                                                R.string.em_delete_group_msg_success, Toast
                                                        .LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(GMTabInfoActivity.this,
                                                R.string.em_delete_group_msg_failed, Toast
                                                        .LENGTH_SHORT).show();
                                    }
                                }
                            });
                    PopupMenuUtil.show(GMTabInfoActivity.this,
                            conversationList.getRootView(), 0, textSet, null, true);
                    return true;
                }
                // Returning false lets the long press fall through to normal handling when the
                // position yields no conversation.
                return false;
            }
        });
    }

    /**
     * Fetches CHATROOM conversations only, and only when both the chat manager and the chat-room
     * manager are non-null. Otherwise it returns without posting MSG_UPDATE_UI, leaving the list
     * as it was.
     */
    private void loadConversations() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                GMChatManager chatManager = GMClient.getInstance().chatManager();
                if (chatManager != null) {
                    final GMChatRoomManager chatroomManager = GMClient.getInstance().chatroomManager();
                    if (chatroomManager != null) {
                        List<GMConversation> list =
                                chatManager.getConversationsByType(GMConstant.ConversationType.CHATROOM);
                        // A null result is treated as empty, so the clear below still empties the
                        // list and the UI refresh still runs.
                        if (list == null) {
                            list = new ArrayList<>();
                        }

                        // Locking on conversations keeps two concurrent loads from interleaving
                        // their clear and addAll. The adapter copies the list under the same
                        // lock (GMConversationAdapter.setConversations).
                        synchronized (conversations) {
                            conversations.clear();
                            conversations.addAll(list);
                            for (GMConversation conversation : conversations) {
                                // Conversation ids must be numeric strings. A non-numeric id makes
                                // Long.valueOf throw NumberFormatException, which ends this thread
                                // before MSG_UPDATE_UI is sent.
                                final long conversationId = Long.valueOf(conversation
                                        .conversationId());
                                Log.i("dev_user", "conversation id=" + conversationId);
                                GMChatRoom chatRoom = chatroomManager.getChatroomInfoFromDB
                                        (conversationId);
                                // A room found in the local DB is cached at once. On a miss, the
                                // room is requested from the server, and a successful reply
                                // schedules a reload rather than filling chatRooms here.
                                if (chatRoom != null) {
                                    chatRooms.put(conversationId, chatRoom);
                                } else {
                                    chatroomManager.getChatroomSpecificationFromServerWithId
                                            (conversationId , new GMValueCallBack() {
                                                @Override
                                                public void onSuccess(Object value) {
                                                    GMChatRoom chatRoom = (GMChatRoom) value;
                                                    // Removing pending reloads before posting a delayed
                                                    // one debounces the replies. For example, replies at
                                                    // 0s, 0.3s and 0.6s produce a single reload at about
                                                    // 1.6s instead of three.
                                                    handler.removeMessages(MSG_RELOAD_CONVERSATIONS);
                                                    handler.sendEmptyMessageDelayed
                                                            (MSG_RELOAD_CONVERSATIONS, 1000);
                                                }

                                                @Override
                                                public void onError(GMError error) {

                                                }
                                            });
                                }

                                // The key is the prefix plus the current user id plus the
                                // conversation id. For example, user "u1" and room 42 give
                                // "get_push_serviceu142". Once it is true, the server query below
                                // is skipped for that user and room.
                                final boolean hit = PrefsUtils.getBoolean("get_push_service" +
                                        GMClient.getInstance().getCurrentUserId() + conversationId,
                                        false);
                                // Runs only for rooms found in the DB that have not yet been
                                // checked. The success callback ignores the returned Boolean and
                                // only records that the check happened.
                                if (chatRoom != null && !hit) {
                                    chatroomManager.getPushServiceEnableFromServer(conversationId,
                                            new GMValueCallBack() {
                                                @Override
                                                public void onSuccess(Object value) {
                                                    Boolean enable = (Boolean) value;
                                                    PrefsUtils.putBoolean("get_push_service" +
                                                            GMClient.getInstance()
                                                                    .getCurrentUserId() +
                                                            conversationId, true);
                                                }

                                                @Override
                                                public void onError(GMError error) {

                                                }
                                            });
                                    // The "group_msg_unnotify" flag is written right away from the
                                    // locally stored room's isPushEnable. It does not wait for the
                                    // server callback above.
                                    PrefsUtils.putBoolean("group_msg_unnotify" +
                                            GMClient.getInstance().getCurrentUserId() +
                                                    conversationId,
                                            !chatRoom.isPushEnable());
                                }
                            }
                        }
                        // Sent after the lock is released and even when the list is empty, so the
                        // adapter always reflects the latest load.
                        handler.sendEmptyMessage(MSG_UPDATE_UI);
                    }
                }
            }
        }).start();
    }

    /**
     * Acts only when EMClient reports a previous login. Non-empty "customerId" and "customerPic"
     * preferences override the static id, the help-desk config and the cached user's avatar. The
     * welcome conversation is created only once, while customerConversation is null, and a UI
     * refresh follows.
     */
    private void initCustomerService() {
        if (EMClient.getInstance().isLoggedInBefore()) {
            String id = PrefsUtils.getString("customerId", "");
            if (id != null && !id.isEmpty()) {
                customerServiceId = id;
                Constant.CustomerServiceConfig.helpDeskUsername = customerServiceId;
            }
            String pic = PrefsUtils.getString("customerPic", "");
            if (pic != null && !pic.isEmpty()) {
                Constant.CustomerServiceConfig.helpDeskAvatar = pic;
                EaseUser easeUser = EaseUserUtils.getUserInfo(customerServiceId);
                if (easeUser != null) {
                    easeUser.setAvatar(pic);
                }
            }

            if (customerConversation == null) {
                ConversationListFragment.fetchCustomerRobotGreetings();
                customerConversation = ConversationListFragment.loadCustomerServiceWellcome
                        (customerServiceId);
                handler.sendEmptyMessage(MSG_UPDATE_UI);
            }
        }
    }

    @Override
    public void onRequestStart() {

    }

    @Override
    public void onRequestSuccess() {

    }

    /**
     * Sent on every MSG_UPDATE_UI, so receivers of "im_login_success" get it after each completed
     * load, not just once.
     */
    private void sendLoginSuccessBroadcast() {
        Intent intent = new Intent();
        intent.setAction("im_login_success");
        sendBroadcast(intent);
    }

    /**
     * Does nothing before onViewsBound creates the adapter. Otherwise it pushes the current list,
     * customer conversation and room map, then redraws.
     */
    private void refreshAdapter() {
        if (adapter != null) {
            adapter.setConversations(conversations);
            adapter.setCustomerConversation(customerConversation);
            adapter.setChatRooms(chatRooms);
            adapter.notifyDataSetChanged();
        }
    }

    private void reloadIfLoggedIn() {
        // Loads start only while StringUtils.isLoggedIn holds. Every reload trigger in this class
        // goes through this gate.
        if (StringUtils.isLoggedIn()) {
            loadConversations();
        }
    }

    /**
     * The receiver object is kept in a field so onDestroy can unregister the same instance.
     */
    private void registerLoginReceiver() {
        loginReceiver = new HuanxinLoginBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("huanxin_login_success");
        registerReceiver(loginReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        // The activity leaves ActivityStateManager before super.onDestroy. The receiver and
        // listeners are released afterwards, following the same IM-enabled split used when
        // onResume added them.
        ActivityStateManager.remove(this);
        super.onDestroy();
        unregisterReceiver(loginReceiver);
        if (ConfigUtils.isGMImEnabled()) {
            GMMessageManager.getInstance().removeMessageListener(chatMessageListener);
            GMMessageManager.getInstance().removeConnectionListener(connectionListener);
        } else {
            GMMessageManager.getInstance().removeMessageListener(chatMessageListener);
        }
    }

    @Override
    public void onRequestFailed() {

    }

    /**
     * Registered for "huanxin_login_success", but onReceive has no body, so the broadcast
     * currently causes no action.
     */
    public class HuanxinLoginBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Sent with each MSG_UPDATE_UI, right after the login-success broadcast and before the adapter
     * refresh.
     */
    public void sendRefreshImNotification() {
        sendBroadcast(new Intent("ACTION_REFRESH_IM_NOTIFICATION"));
    }

    /**
     * NOTE: 这是一个静态内部类，因为避免如果这是内部类，可能产生内存泄露
     */
    static class ActivityHandler extends Handler {
        /**
         * Holds the activity weakly, so a message still queued after the activity is collected is
         * dropped rather than keeping the activity alive.
         */
        private WeakReference<GMTabInfoActivity> activityRef;

        ActivityHandler(GMTabInfoActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            GMTabInfoActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            // Only the two known codes act: MSG_UPDATE_UI broadcasts then refreshes, and
            // MSG_RELOAD_CONVERSATIONS starts another load. Any other code is ignored.
            switch (msg.what) {
                case MSG_UPDATE_UI:
                    activity.sendLoginSuccessBroadcast();
                    activity.sendRefreshImNotification();
                    activity.refreshAdapter();
                    break;
                case MSG_RELOAD_CONVERSATIONS:
                    activity.reloadIfLoggedIn();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Kept distinct from MSG_UPDATE_UI (0), so removeMessages(MSG_RELOAD_CONVERSATIONS) cancels
     * only pending reloads.
     */
    private static final int MSG_RELOAD_CONVERSATIONS = 8;

    /**
     * Each of the five callbacks posts reloadIfLoggedIn to the UI thread and returns true. Each
     * reload starts its own loader thread, and overlapping loads are serialized by the lock on
     * conversations.
     */
    private GMMessageListener2 chatMessageListener = new GMMessageListener2() {
        @Override
        public boolean onMessageReceived(List<GMMessage> src) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    reloadIfLoggedIn();
                }
            });
            return true;
        }

        @Override
        public boolean onCmdMessageReceived(List<GMMessage> org) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    reloadIfLoggedIn();
                }
            });
            return true;
        }

        @Override
        public boolean onMessageRead(List<GMMessage> read) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    reloadIfLoggedIn();
                }
            });
            return true;
        }

        @Override
        public boolean onMessageChanged(GMMessage msg, Object change) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    reloadIfLoggedIn();
                }
            });
            return true;
        }

        @Override
        public boolean onMessageStatusChanged(List<GMMessage> messages, boolean online) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    reloadIfLoggedIn();
                }
            });
            return true;
        }
    };

    /**
     * Connection state changes trigger the same reload path. This listener is only registered when
     * GM IM is enabled.
     */
    private GMConnectionListener connectionListener = new GMConnectionListener() {
        @Override
        public void onConnectionStateChanged() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    reloadIfLoggedIn();
                }
            });
        }
    };
}
