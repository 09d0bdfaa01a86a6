/*
 * Feedback chat screen built on the Umeng FeedbackAgent's default Conversation. It logs an
 * analytics event and inflates the layout. It then syncs the conversation with a listener that
 * refreshes the list whenever replies are sent or received. ReplyAdapter holds no data of its own
 * and reads the conversation's reply list on every call, so notifyDataSetChanged is enough to show
 * new entries. The send button trims the input, checks the network, appends the reply, refreshes
 * the list, syncs again and hides the keyboard. Any exception during setup is printed and closes
 * the screen.
 */
package com.quavivio.app.all.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quavivio.app.all.R;
import com.quavivio.app.framework.app.BaseActivity;
import com.quavivio.app.framework.util.NetworkUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.SyncListener;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.Reply;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;

public class FeedbackActivity extends BaseActivity {
    private FeedbackAgent feedbackAgent;
    private Conversation conversation;
    private ReplyAdapter adapter;
    private ListView replyList;
    private SyncListener syncListener;
    EditText replyContent;
    int replyCount;
    private ImageButton backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When isRestarted() returns true, onCreate returns here, before the layout, conversation
        // and listeners are set up.
        if (isRestarted()) {
            return;
        }

        HashMap<String, String> map = new HashMap<String, String>();
        map.put("ev_function", "意见反馈");
        MobclickAgent.onEvent(this, "ev_function", map);

        // Android requires window features to be requested before setContentView. Calling it
        // afterwards throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_feedback);
        try {
            feedbackAgent = new FeedbackAgent(this);
            conversation = feedbackAgent.getDefaultConversation();
            // The adapter is created before the listener because both callbacks call
            // adapter.notifyDataSetChanged.
            adapter = new ReplyAdapter(this);
            replyList = (ListView) findViewById(R.id.fb_reply_list);
            replyList.setEmptyView(findViewById(R.id.empty));
            // This one listener is used both for the first sync and for the sync after each sent
            // reply.
            syncListener = new SyncListener() {
                @Override
                public void onSendUserReply(List<Reply> replyList) {
                    if (replyList != null && replyList.size() > 0) {
                        adapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onReceiveDevReply(List<Reply> replyList1) {
                    if (replyList1 != null && replyList1.size() > 0) {
                        // A toast appears only when the developer side returned at least one new
                        // reply. Empty or null lists neither notify nor refresh.
                        Toast.makeText(FeedbackActivity.this,
                                getString(R.string.umeng_fb_notification_ticker_text),
                                Toast.LENGTH_SHORT).show();
                        adapter.notifyDataSetChanged();
                    }
                }
            };
            conversation.sync(syncListener);
            replyList.setAdapter(adapter);

            backButton = (ImageButton) findViewById(R.id.left_button);
            ((ImageButton) backButton).setBackgroundResource(R.drawable.icon_back);
            backButton.setVisibility(View.VISIBLE);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });

            TextView title = (TextView) findViewById(R.id.title_text);
            title.setText(getString(R.string.umeng_fb_title));
            replyContent = (EditText) findViewById(R.id.fb_reply_content);
            findViewById(R.id.fb_send).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String content = replyContent.getEditableText().toString().trim();
                    // Input that is empty after trimming, such as only spaces, is ignored without
                    // a message.
                    if (!TextUtils.isEmpty(content)) {
                        if (!NetworkUtil.isNetworkAvailable(FeedbackActivity.this)) {
                            Toast.makeText(FeedbackActivity.this,
                                    getString(R.string.network_error),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            // The text is already captured in content, so clearing the field first
                            // does not lose it.
                            replyContent.getEditableText().clear();
                            conversation.addUserReply(content);
                            // The list is refreshed before syncing so the new reply shows at once,
                            // without waiting for the network callback.
                            adapter.notifyDataSetChanged();
                            conversation.sync(syncListener);
                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            if (imm != null) {
                                imm.hideSoftInputFromWindow(replyContent.getWindowToken(), 0);
                            }
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Adapter over conversation.getReplyList(). The list is looked up again on every call rather
     * than copied.
     */
    class ReplyAdapter extends BaseAdapter {
        Context context;
        LayoutInflater inflater;

        public ReplyAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            List<Reply> replyList1 = conversation.getReplyList();
            // A null reply list counts as zero rows, which lets the list show its empty view.
            return replyList1 == null ? 0 : replyList1.size();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ReplyViewHolder replyViewHolder;
            if (convertView == null) {
                // Rows are inflated without a parent, and the holder is stored as the tag so
                // recycled rows skip the findViewById calls.
                convertView = inflater.inflate(R.layout.feedback_item, null);
                replyViewHolder = new ReplyViewHolder();
                replyViewHolder.nameView = (TextView) convertView.findViewById(R.id.name);
                replyViewHolder.timeView = (TextView) convertView.findViewById(R.id.time);
                replyViewHolder.contentView = (TextView) convertView.findViewById(R.id.content);
                convertView.setTag(replyViewHolder);
            } else {
                replyViewHolder = (ReplyViewHolder) convertView.getTag();
            }
            Reply reply = conversation.getReplyList()
                    .get(position);
            // Replies of type dev_reply are labelled with the app name and the reply background.
            // Every other type is labelled as the user with the talk background.
            if (reply.type.equals("dev_reply")) {
                replyViewHolder.nameView.setText(getString(R.string.app_name));
                replyViewHolder.contentView.setBackgroundResource(R.drawable.reply);
            } else {
                replyViewHolder.nameView.setText(getString(R.string.me));
                replyViewHolder.contentView.setBackgroundResource(R.drawable.talk);
            }
            // created_at is formatted with the default locale's date and time style.
            replyViewHolder.timeView.setText(SimpleDateFormat.getDateTimeInstance().format(reply.created_at));
            replyViewHolder.contentView.setText(reply.content);
            return convertView;
        }

        @Override
        public Object getItem(int position) {
            return conversation.getReplyList().get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id, so ids are not stable when the list
            // changes.
            return position;
        }

        class ReplyViewHolder {
            TextView nameView;
            TextView timeView;
            TextView contentView;
        }
    }
}
