/*
 * Shows the settings screen for one chat group, whose id comes from the "userId" intent extra. The
 * group is looked up in the SDK's local cache for its owner and name, and only the owner sees the
 * "at all" entry. The member list is fetched through the handler from
 * ChatDataManager.getMainHandler(): the owner and admins are merged in, the list falls back to
 * local members when the count disagrees, and the resolved users return through a Message to the
 * local handler, which fills the adapter. Leaving the group and adding a topic each finish the
 * screen with their own result code.
 */
package com.quavivio.app.all.tabinfo;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.R;
import com.quavivio.app.all.activity.CommunityAddTopicActivity;
import com.quavivio.app.all.activity.ExActivity;
import com.quavivio.app.all.dialog.ConfirmDialog;
import com.quavivio.app.framework.widget.LoadingDialog;
import com.quavivio.app.newbusiness.model.response.CommunityUser;
import com.quavivio.app.util.StringUtils;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.easeui.widget.EaseTitleBar;
import com.hyphenate.exceptions.HyphenateException;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class EmChatSettingsActivity extends ExActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	private String groupId;
	private EMGroup group;
	private String ownerId;

	private EaseTitleBar titleBar;
	private ToggleButton notifyToggle;
	private ListView memberListView;
	private TextView groupNameView;
	private LinearLayout atAllLayout;

	/**
	 * Result codes for the calling screen: RESULT_EXIT after a successful leaveGroup,
	 * RESULT_TOPIC_ADDED after the add-topic screen returns 1004.
	 */
	public static final int RESULT_EXIT = 1000;
	public static final int RESULT_TOPIC_ADDED = 1001;

	// loading dialog and its timeout
	private LoadingDialog loadingDialog = null;
	/**
	 * Passed to the dialog as its timeout (60,000 ms). The failure toast is posted at loadTimeout
	 * + 1000 = 61,000 ms, so it appears one second after the dialog's own timeout unless
	 * dismissLoading removes it first.
	 */
	private final int loadTimeout = 60 * 1000;

	private GroupMemberAdapter memberAdapter;
	private static final int MSG_MEMBERS_LOADED = 10001;

	/**
	 * Created while the activity is constructed, so its messages run on that thread, where the
	 * adapter and list view may be touched.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_MEMBERS_LOADED:
					dismissLoading();

					// users stays null when obj is not a List. The first delivery creates and
					// attaches the adapter; later deliveries reuse it through updateMembers.
					List<HxDBUser> users = null;
					if (msg.obj != null && msg.obj instanceof List<?>) {
						users = (List<HxDBUser>) msg.obj;
					}
					if (memberAdapter == null) {
						memberAdapter = new GroupMemberAdapter(EmChatSettingsActivity.this, users, ownerId);
						memberListView.setAdapter(memberAdapter);
					} else {
						memberAdapter.updateMembers(users);
					}
					break;
			}
		}
	};

	private Runnable loadFailedRunnable = new Runnable() {
		@Override
		public void run() {
			Toast.makeText(EmChatSettingsActivity.this, R.string.failed_to_load_data, Toast.LENGTH_SHORT).show();

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_em_chat_settings);

		if (getIntent() == null || getIntent().getExtras() == null) {
			finish();
			return;
		}

		// initViews runs before the empty check because it builds the mute preference key from
		// groupId. A null id just becomes the text "null" in that key before finish.
		groupId = getIntent().getExtras().getString("userId");

		initViews();

		if (StringUtils.isEmpty(groupId)) {
			finish();
			return;
		}

		// This reads the local cache, not the server. A null group leaves ownerId null, hides the
		// "at all" entry and leaves the name view unset.
		group = EMClient.getInstance().groupManager().getGroup(groupId);
		if (group != null) {
			ownerId = group.getOwner();
		}
		showAtAllForOwner(ownerId);

		showLoading();

		loadGroupMembers();

		if (group != null) {
			if (TextUtils.isEmpty(group.getGroupName())) {
				groupNameView.setText(groupId);
			} else {
				groupNameView.setText(group.getGroupName());
			}
		}
	}

	private void initViews() {
		titleBar = (EaseTitleBar) findViewById(R.id.title_bar);
		titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
		titleBar.setRightLayoutVisibility(View.GONE);

		titleBar.setTitle(getResources().getString(R.string.em_chat_group_settings));

		// The key joins the current account and the group id, so each account keeps its own mute
		// flag per group. The default false means notifications stay on.
		boolean isNotify = PrefsUtils.getBoolean("group_msg_unnotify" + EMClient.getInstance().getCurrentUser() + groupId, false);
		notifyToggle = (ToggleButton) findViewById(R.id.em_group_member_notify);
		notifyToggle.setChecked(isNotify);
		notifyToggle.setOnCheckedChangeListener(this);
		findViewById(R.id.em_clear_and_exit).setOnClickListener(this);
		memberListView = (ListView) findViewById(R.id.em_group_member_list);
		groupNameView = (TextView) findViewById(R.id.em_group_name);
		memberListView.setOnItemClickListener(memberClickListener);
	}

	private void showAtAllForOwner(String ownerId) {
		// Only the group owner, matched against the signed-in community user's uid, gets the entry
		// and its divider line. For everyone else they keep their layout visibility.
		if (ownerId != null && ownerId.equals(AllOnlineApp.getCommunityUser().getUid())) {
			atAllLayout = (LinearLayout) findViewById(R.id.layoutAtAll);
			atAllLayout.setOnClickListener(this);
			atAllLayout.setVisibility(View.VISIBLE);
			findViewById(R.id.layoutAtAllLine).setVisibility(View.VISIBLE);
		}
	}

	private void loadGroupMembers() {
		ChatDataManager.getInstance().getMainHandler().post(new Runnable() {
			@Override
			public void run() {
				try {
					// Admins go in at index 0 and then the owner at index 0, giving owner, admins,
					// members. Example: members [c,d], admins [b], owner a gives [a,b,c,d].
					EMGroup groupFromServer = EMClient.getInstance().groupManager().getGroupFromServer(groupId);
					List<String> members = groupFromServer.getMembers();
					List<String> admins = groupFromServer.getAdminList();
					if (members != null && admins != null && admins.size() > 0) {
						members.addAll(0, admins);
					}
					if (members != null && !TextUtils.isEmpty(groupFromServer.getOwner())) {
						members.add(0, groupFromServer.getOwner());
					}

					// The assembled list is kept only if its size equals the server's member
					// count. Example: owner + 1 admin + 2 members = 4 against a count of 10 makes
					// it rebuild from the local member list with the same owner and admin prefix.
					if (members == null || members.size() != groupFromServer.getMemberCount()) {
						members = ChatDataManager.getInstance().getLocalMembers(groupId);
						if (admins != null && admins.size() > 0) {
							members.addAll(0, admins);
						}

						if (!TextUtils.isEmpty(groupFromServer.getOwner())) {
							members.add(0, groupFromServer.getOwner());
						}
					}

					// A null user list sends no message, so the loading dialog stays up until its
					// timeout. Any exception above is only printed, with the same effect.
					ChatDataManager.getInstance().resolveUsers(members, ownerId, new ChatDataManager.MembersLoadedListener() {
						@Override
						public void onMembersLoaded(List<HxDBUser> users) {
							if (users != null) {
								Message message = handler.obtainMessage();
								message.what = MSG_MEMBERS_LOADED;
								message.obj = users;
								handler.sendMessage(message);
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * show loading dialog
	 */
	private void showLoading() {
		// Each call builds a new dialog and schedules another failure toast. exitGroup calls this
		// again after the member load has already used it.
		loadingDialog = new LoadingDialog(EmChatSettingsActivity.this);
		loadingDialog.setCancelEnabled(true);
		loadingDialog.setTimeout(loadTimeout);
		try {
			loadingDialog.showMessage(getString(R.string.loading));
		} catch (Exception ignore) {
		}

		handler.postDelayed(loadFailedRunnable, loadTimeout + 1000);
	}

	private void dismissLoading() {
		if (loadingDialog != null && loadingDialog.isDialogShowing()) {
			loadingDialog.dismiss();
		}
		// Cancelling the pending toast here keeps a load that finishes in time from also reporting
		// a failure.
		if (handler != null) {
			handler.removeCallbacks(loadFailedRunnable);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.left_button:
				finish();
				break;
			case R.id.layoutAtAll:
				openAddTopic();
				break;
			case R.id.em_clear_and_exit:
				showExitConfirm();
				break;
			default:
				break;
		}

	}

	private void showExitConfirm() {
		final ConfirmDialog dialog = new ConfirmDialog(this);
		dialog.setContentText(getString(R.string.em_clear_and_exit) + "?");
		dialog.setCancelText(R.string.cancel);
		dialog.setConfirmText(R.string.em_message_delete_sure);
		dialog.show();
		// The dialog closes itself before leaving, so only the loading dialog is on screen while
		// leaveGroup runs.
		dialog.setOnConfirmClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				exitGroup();
			}
		});
	}

	private void exitGroup() {
		showLoading();
		ChatDataManager.getInstance().getMainHandler().post(leaveGroupRunnable);
	}

	private Runnable leaveGroupRunnable = new Runnable() {

		@Override
		public void run() {
			try {
				EMClient.getInstance().groupManager().leaveGroup(groupId);
				// Both outcomes switch to the UI thread with runOnUiThread because they dismiss a
				// dialog, show a toast or finish the activity.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissLoading();
						setResult(RESULT_EXIT);
						finish();
					}
				});
			} catch (HyphenateException e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissLoading();
						Toast.makeText(EmChatSettingsActivity.this, R.string.leave_group_error, Toast.LENGTH_SHORT).show();
					}
				});
				e.printStackTrace();
			}
		}
	};

	private void openAddTopic() {
		Intent intent = new Intent(this, CommunityAddTopicActivity.class);
		intent.putExtra("from_where", 2);
		startActivityForResult(intent, 1003);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// 1003 is the request code from openAddTopic, and 1004 is the add-topic screen's success
		// code. Its intent is forwarded unchanged to this screen's caller.
		if (requestCode == 1003 && resultCode == 1004) {
			setResult(RESULT_TOPIC_ADDED, intent);
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		// Drops a leave request that has not started yet, plus every pending timeout toast and
		// member message. Nothing then touches views after destroy.
		if (handler != null) {
			ChatDataManager.getInstance().getMainHandler().removeCallbacks(leaveGroupRunnable);
			handler.removeCallbacksAndMessages(null);
		}
		super.onDestroy();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
			case R.id.em_group_member_notify:
				// Checked means muted, matching the "unnotify" key, and each state logs its own
				// analytics event.
				PrefsUtils.putBoolean("group_msg_unnotify" + EMClient.getInstance().getCurrentUser() + groupId, isChecked);
				if (isChecked) {
					MobclickAgent.onEvent(this, "em_group_unnotify");
				} else {
					MobclickAgent.onEvent(this, "em_group_notify");
				}
				break;
			default:
				break;
		}
	}

	private AdapterView.OnItemClickListener memberClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The range check guards getUser against clicks before the adapter exists or on
			// positions outside its data.
			if (memberAdapter == null || position < 0 || position >= memberAdapter.getCount()) {
				return;
			}

			CommunityUser user = memberAdapter.getUser(position);
			if (user != null) {
				StringUtils.openUserPage(EmChatSettingsActivity.this, user);
			}
		}
	};
}
