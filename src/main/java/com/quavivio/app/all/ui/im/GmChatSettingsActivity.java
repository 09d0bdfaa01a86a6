/*
 * Shows settings for one chat room, whose id comes from the "user_id" extra. Room info is read on
 * a worker thread and handed to the UI thread, which shows the name and the owner-only @all row,
 * then starts a server fetch of members. A loading dialog backs every wait, and a handler fallback
 * closes the screen if hideLoading does not cancel it in time. A toggle stores a per-user,
 * per-room mute flag and updates push settings. A confirm dialog leaves the room and returns
 * RESULT_EXIT.
 */
package com.quavivio.app.all.ui.im;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.R;
import com.quavivio.app.all.dialog.ConfirmDialog;
import com.quavivio.app.all.dialog.LoadingDialog;
import com.quavivio.app.all.ui.base.BaseActivity;
import com.quavivio.app.all.widget.MyActionbar;
import com.quavivio.app.framework.util.PrefsUtil;

import net.garroria.im.GMError;
import net.garroria.im.GMValueCallBack;
import net.garroria.im.chat.GMChatRoom;
import net.garroria.im.chat.GMChatRoomManager;
import net.garroria.im.chat.GMClient;

public class GmChatSettingsActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	public static final int REQUEST_CODE_SETTINGS = 1000;
	public static final int REQUEST_CODE_MEMBERS = 1001;
	/**
	 * Set only after leaveChatRoom reports success, just before finishing.
	 */
	public static final int RESULT_EXIT = 1000;
	private static final int MSG_TIMEOUT = 10001;
	private static final int MSG_REFRESH = 10002;
	static final String TAG = GmChatSettingsActivity.class.getSimpleName();
	/**
	 * Room id from the "user_id" extra; -1 means missing and closes the activity. It also forms
	 * part of the mute preference key.
	 */
	long userId;
	GMChatRoom chatRoom;
	ListView memberListView;
	GroupMemberAdapter memberAdapter;
	private ToggleButton notifyToggle;
	private TextView groupNameView;
	private LinearLayout atAllLayout;
	private LinearLayout unnotifyLayout;
	private LoadingDialog loadingDialog = null;
	/**
	 * Stays -1 until room info loads; showAtAllIfOwner treats -1 as having no owner.
	 */
	long ownerId = -1;
	/**
	 * The dialog's own timeout is 60000 ms; the handler fallback in showLoading fires one second
	 * later, at 61000 ms.
	 */
	private final int timeoutMs = 60*1000;
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg == null) {
				return;
			}
			switch (msg.what) {
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gm_chat_settings);
		// With no extras there is no room id to load, so the screen closes before any view setup.
		if (getIntent() == null || getIntent().getExtras() == null) {
			finish();
			return;
		}
		userId = getIntent().getLongExtra("user_id", -1);
		initViews();
		// initViews must run before loadRoomInfo, because onRoomInfoLoaded writes to
		// groupNameView.
		if (userId != -1) {
			loadRoomInfo();
			showLoading();
		} else {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		if(handler != null){
			// Removes the pending timeoutRunnable so it cannot toast and call finish on an
			// activity that is already destroyed.
			handler.removeCallbacksAndMessages(null);	
		}
		super.onDestroy();
	}

	/**
	 * 初始化控件
	 */
	private void initViews() {
		MyActionbar actionbar = (MyActionbar) findViewById(R.id.myActionbar);
		actionbar.initActionbar(true, R.string.em_chat_group_settings, 0, 0);

		unnotifyLayout = (LinearLayout) findViewById(R.id.ll_unnotify);
		// The key joins the current user id and the room id as plain text, e.g. user 12 and room
		// 345 give "group_msg_unnotify12345"; onCheckedChanged writes the same key.
		boolean unnoitfy = PrefsUtil.getBoolean("group_msg_unnotify" + GMClient.getInstance().getCurrentUserId()
				+ userId, false);
		notifyToggle = (ToggleButton) findViewById(R.id.em_group_member_notify);
		notifyToggle.setChecked(unnoitfy);
		notifyToggle.setOnCheckedChangeListener(this);
		findViewById(R.id.em_clear_and_exit).setOnClickListener(this);
		memberListView = (ListView) findViewById(R.id.em_group_member_list);
		groupNameView = (TextView) findViewById(R.id.em_group_name);
		memberListView.setOnItemClickListener(itemClickListener);
	}

	private void showAtAllIfOwner(long ownerId) {
		// The @all row and its divider are shown only when a real owner id matches the logged-in
		// token's community_id; otherwise they keep their layout visibility.
		if (ownerId != -1 && ownerId == AllOnlineApp.sToken.community_id) {
			atAllLayout = (LinearLayout) findViewById(R.id.layoutAtAll);
			atAllLayout.setOnClickListener(this);
			atAllLayout.setVisibility(View.VISIBLE);
			View lineView = findViewById(R.id.layoutAtAllLine);
			lineView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reads the room from the manager on a fresh thread, then hands off to onRoomInfoLoaded on the
	 * UI thread. chatRoom stays null if the manager is null.
	 */
	final void loadRoomInfo() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				GMChatRoomManager mgr = GMClient.getInstance().chatroomManager();
				if (null != mgr) {
					chatRoom = mgr.getRoomById(userId);
				} else {
					Log.d(TAG, "loadRoomInfo mgr=null");
				}
				// A newly started thread never has the main looper, so this branch always runs and
				// the callback always reaches the UI thread.
				if (Looper.myLooper() != Looper.getMainLooper()) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							onRoomInfoLoaded();
						}
					});
				}
			}
		}).start();
	}

	final void onRoomInfoLoaded() {
		// A missing room ends the screen with an error toast; the loading dialog is left to close
		// with the activity.
		if (chatRoom == null) {
			Toast.makeText(this, "\u83b7\u53d6\u804a\u5929\u5ba4\u4fe1\u606f\u51fa\u9519", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		ownerId = chatRoom.getOwner();
		// 是否显示@所有人
		showAtAllIfOwner(ownerId);
		groupNameView.setText(chatRoom.getSubject());
		// Members are fetched only after the room is known to exist.
		loadMembers();

	}

	private void loadMembers() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				fetchMembers(userId, 0);
			}
		}).start();
	}

	/**
	 * Asks the server for page 0 with up to 500 members per page. Results go to a
	 * MemberListCallback built with this activity and the room id. If the manager is null, nothing
	 * is requested.
	 */
	final void fetchMembers(final long chatRoomId, final int pageNo) {
		GMChatRoomManager chatRoomManager = GMClient.getInstance().chatroomManager();
		if (chatRoomManager != null) {
			chatRoomManager.getChatroomMemberListFromServerWithId(chatRoomId, pageNo, 500, new MemberListCallback(this,chatRoomId));
		}
	}

	private void showLoading(){
		loadingDialog = new LoadingDialog(this);
		loadingDialog.setBackCancelable(true);
		loadingDialog.setTimeout(timeoutMs);
		try {
			loadingDialog.showWithMessage(getString(R.string.loading));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The fallback timeout closes the screen unless hideLoading removes it first.
		handler.postDelayed(timeoutRunnable, timeoutMs + 1000);

	}
	private Runnable timeoutRunnable = new Runnable() {
		@Override
		public void run() {
			hideLoading();
			Toast.makeText(GmChatSettingsActivity.this, "超时", Toast.LENGTH_SHORT).show();
			finish();
		}
	};
	final void hideLoading() {
		// Can be called more than once: it dismisses only a showing dialog and removing an absent
		// callback does nothing.
		if (loadingDialog != null && loadingDialog.isDialogShowing()) {
			loadingDialog.dismiss();
		}
		if(handler != null){
			handler.removeCallbacks(timeoutRunnable);
		}
	}

	OnItemClickListener itemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> paramAdapterView, View paramView, int position, long paramLong) {
			// Only the item two from the end opens the picker. For example, with an adapter count
			// of 10, only position 8 reacts; other taps are ignored.
			if (position == memberAdapter.getCount() - 2) {
				// 打开群内选人界面
				Intent selectIntent = new Intent(GmChatSettingsActivity.this, GmSelectUserActivity.class);
				selectIntent.putExtra("from", 1);
				// The current selection is passed only when the room has a user list; otherwise
				// the picker opens with nothing preselected.
				if (chatRoom != null && chatRoom.getChatSnoList() != null
						&& chatRoom.getChatSnoList().getChatUserlist() != null) {
					selectIntent.putExtra("selected", memberAdapter.getCurrentUseres());
				}
				// Request code 3000 is not among this class's REQUEST_CODE constants.
				startActivityForResult(selectIntent, 3000);
				overridePendingTransition(R.anim.push_bottom_in, 0);
			}
		}
	};

	private void showClearAndExitDialog() {
		ConfirmDialog confirmDialog = new ConfirmDialog(GmChatSettingsActivity.this);
		confirmDialog.setContentText(GmChatSettingsActivity.this.getString(R.string.em_clear_and_exit) + "?");
		confirmDialog.setCancelText(R.string.cancel);
		confirmDialog.setConfirmText(R.string.em_message_delete_sure);
		confirmDialog.show();
		confirmDialog.setOnConfirmClickListener(new ConfirmDialog.OnConfirmClickListener() {
			@Override
			public void onDialogOkClick() {
				showLoading();
				// The leave callbacks hop to the UI thread via runOnUiThread before they touch the
				// dialog or finish the activity.
				GMClient.getInstance().chatroomManager().leaveChatRoom(userId, new GMValueCallBack<GMError>() {
					@Override
					public void onSuccess(GMError value) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								hideLoading();
								setResult(RESULT_EXIT);
								finish();
							}
						});
					}

					@Override
					public void onError(GMError error) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								hideLoading();
								Toast.makeText(GmChatSettingsActivity.this, R.string.leave_group_error, Toast.LENGTH_SHORT).show();
							}
						});
					}
				});
			}

			@Override
			public void onDialogCancelClick() {
			}

			@Override
			public void onDialogDismiss() {
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.em_clear_and_exit:
			showClearAndExitDialog();
			break;
		default:
		}
	}

	/**
	 * Re-reads the room and, on the UI thread, hides the loading dialog and refreshes the title.
	 * If the room is now null, the title is left as it was.
	 */
	Runnable refreshRunnable = new Runnable() {

		@Override
		public void run() {
			GMChatRoomManager chatRoomManager = GMClient.getInstance().chatroomManager();
			if (chatRoomManager != null) {
				chatRoom = chatRoomManager.getRoomById(userId);
			}
			// The UI work is posted only when this runs off the main thread, which reload ensures
			// by starting it on a new thread.
			if (getMainLooper() != Looper.myLooper()) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						hideLoading();
						if (chatRoom != null) {
							groupNameView.setText(chatRoom.getSubject());
						}
					}
				});

			}
		}
	};

	/**
	 * 重新从服务器进行数据加载
	 */
	final void reload() {
		// The dialog is shown first so the hideLoading call in refreshRunnable has something to
		// dismiss and its timeout to cancel.
		showLoading();
		new Thread(refreshRunnable).start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.em_group_member_notify:
			new Thread(new Runnable() {

				@Override
				public void run() {
					// A checked toggle means muted; the flag is saved locally before the server
					// call, so it persists even if that call fails.
					PrefsUtil.putBoolean("group_msg_unnotify" + GMClient.getInstance().getCurrentUserId() + userId, isChecked);
					// Push is turned on when the toggle is unchecked, hence the negation; both
					// outcomes are ignored.
					GMClient.getInstance().chatroomManager().updatePushService(userId, !isChecked, new GMValueCallBack<GMChatRoom>() {
						@Override
						public void onSuccess(GMChatRoom value) {
						}

						@Override
						public void onError(GMError error) {
						}
					});
				}
			}).start();
			break;
		default:
			break;
		}
	}
}
