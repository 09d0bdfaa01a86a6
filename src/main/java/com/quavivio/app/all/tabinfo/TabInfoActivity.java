/*
 * Hosts one conversation list fragment and refreshes it whenever chat or contact activity is
 * reported. onCreate reads the "new_comment_count" extra, places the fragment, and registers three
 * sources: a chat-client message listener, a context receiver for "huanxin_login_success", and a
 * local receiver for contact and group change actions. onDestroy unregisters each of the three.
 * Every source leads into refreshConversations, which on the UI thread broadcasts
 * "huanxin_unread_refresh" and refreshes the fragment. Pressing back finishes the activity with
 * RESULT_OK.
 */
package com.quavivio.app.all.tabinfo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;

import com.quavivio.app.all.R;
import com.quavivio.app.all.activity.BaseCommunityActivity;
import com.quavivio.app.framework.app.BaseResultCallback;
import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chatui.ui.ConversationListFragment;

import java.util.List;

public class TabInfoActivity extends BaseCommunityActivity implements BaseResultCallback {
    private static final String TAG = "TabInfoActivity";

    private boolean unusedFlag;
    private boolean pendingFlag = false;
    private int newCommentCount;
    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver contactChangeReceiver;
    private HuanxinBroadcastReceiver huanxinReceiver;
    private ConversationListFragment conversationFragment;

    @Override
    protected int cancelToast() {
        return R.layout.tab_activity_community_layout;
    }

    @Override
    protected void onViewsBound() {
        super.onViewsBound();
        // The shared action bar from the base activity is hidden entirely on this screen.
        backButton.setVisibility(View.GONE);
        titleView.setVisibility(View.GONE);
        optionView.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        // Defaults to 0 when the intent has no such extra; the value goes only to the fragment's
        // constructor.
        newCommentCount = getIntent().getIntExtra("new_comment_count", 0);
        // Always true in onCreate of a new instance; a fragment restored after recreation is
        // replaced by a new one with the intent's count.
        if (conversationFragment == null) {
            conversationFragment = new ConversationListFragment(newCommentCount);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.framelayout, conversationFragment).commit();
        }

        // Each registration here has a matching removal in onDestroy, so a new instance does not
        // add a second listener while the old one is still registered.
        EMClient.getInstance().chatManager().addMessageListener(messageListener);
        registerHuanxinReceiver();
        registerContactReceiver();
    }

    private void registerContactReceiver() {
        // The local manager only delivers broadcasts sent through LocalBroadcastManager within
        // this process; both actions trigger the same refresh.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter contactIntentFilter = new IntentFilter();
        contactIntentFilter.addAction("action_contact_changed");
        contactIntentFilter.addAction("action_group_changed");
        contactChangeReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                refreshConversations();
            }
        };
        localBroadcastManager.registerReceiver(contactChangeReceiver, contactIntentFilter);
    }

    private void unregisterContactReceiver() {
        localBroadcastManager.unregisterReceiver(contactChangeReceiver);
    }

    private void registerHuanxinReceiver() {
        huanxinReceiver = new HuanxinBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("huanxin_login_success");
        // This receiver is registered on the Context itself, not the local manager, so it gets
        // "huanxin_login_success" only when that is sent with a plain sendBroadcast.
        registerReceiver(huanxinReceiver, intentFilter);
    }

    /**
     * The work is posted to the UI thread because callers include chat-client callbacks and
     * receivers; runOnUiThread runs the task at once when already on that thread. The unread
     * broadcast goes out before the list is refreshed.
     */
    private void refreshConversations() {
        runOnUiThread(new Runnable() {
            public void run() {
                Intent intent = new Intent();
                intent.setAction("huanxin_unread_refresh");
                sendBroadcast(intent);

                if (conversationFragment != null) {
                    conversationFragment.refresh();
                }
            }
        });
    }

    /**
     * Only newly received messages and command messages cause a refresh, once per delivered batch
     * rather than once per message; read, delivered, changed and recalled events are ignored.
     */
    EMMessageListener messageListener = new EMMessageListener() {

        @Override
        public void onMessageReceived(List<EMMessage> messages) {
            refreshConversations();
        }

        @Override
        public void onCmdMessageReceived(List<EMMessage> messages) {
            refreshConversations();
        }

        @Override
        public void onMessageRead(List<EMMessage> messages) {
        }

        @Override
        public void onMessageDelivered(List<EMMessage> message) {
        }

        @Override
        public void onMessageChanged(EMMessage message, Object change) {
        }

        @Override
        public void onMessageRecalled(List<EMMessage> messages) {

        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.remove(conversationFragment);
        // The message listener and both receivers registered in onCreate are released here.
        EMClient.getInstance().chatManager().removeMessageListener(messageListener);
        unregisterReceiver(huanxinReceiver);
        unregisterContactReceiver();
    }

    /**
     * The BaseResultCallback hooks have no behaviour in this activity.
     */
    @Override
    public void onRefreshStart() {
    }

    @Override
    public void onRefreshFinish() {
    }

    @Override
    public void onDataDirty(int dirty) {
    }

    @Override
    public void onBackPressed() {
        // The result is set before finish() so that a caller that started this activity for a
        // result receives RESULT_OK rather than the default.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onListEmpty() {
    }

    /**
     * Any broadcast matching its filter, which here is the login-success action, triggers a
     * conversation refresh.
     */
    public class HuanxinBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            refreshConversations();
        }

    }
}
