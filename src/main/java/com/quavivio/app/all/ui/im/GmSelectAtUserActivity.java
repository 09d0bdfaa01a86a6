/*
 * Lets the user pick one chat room member to @-mention and returns that member's uid and nickname.
 * Members are fetched on the ChatMessageCenter handler, sorted with MemberComparator, and scanned
 * for initial letters; members without a usable letter are moved to the end. The letters feed the
 * SideBar, and the same list backs an adapter whose sticky headers group rows by initial. Loading
 * runs under a dialog with a 61-second fallback that closes the screen.
 */
package com.quavivio.app.all.ui.im;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.quavivio.app.all.R;
import com.quavivio.app.all.dialog.LoadingDialog;
import com.quavivio.app.all.ui.base.BaseActivity;
import com.quavivio.app.util.PinyinHelper;
import com.quavivio.app.all.widget.SideBar;
import com.goomeim.core.ChatMessageCenter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.garroria.im.chat.GMChatroomMemberInfo;
import net.garroria.im.chat.GMClient;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class GmSelectAtUserActivity extends BaseActivity implements View.OnClickListener {
	public static final String EXTRA_USER_NAME = "userName";
	public static final String EXTRA_USER_ID = "user_id";
	StickyListHeadersListView listView = null;
	private SideBar sideBar = null;
	/**
	 * Lower bound for valid positions in getMemberAt, and the count reported while members is
	 * still null.
	 */
	private final int initialCount = 0;
	private LoadingDialog loadingDialog;
	long currentUserId;
	MemberAdapter adapter;
	/**
	 * Assigned on the ChatMessageCenter handler; the adapter reading it is created only
	 * afterwards, in showSections on the UI thread.
	 */
	List<GMChatroomMemberInfo> members = null;

	PinyinHelper pinyinHelper;
	String[] sectionLetters; // 首字母索引

	private final int TIMEOUT_MS = 60 * 1000;
	Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (msg == null) {
				return;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_em_select_at_user);
		initViews();
		loadIntentUser();
	}

	private void initViews() {
		listView = (StickyListHeadersListView) findViewById(R.id.listViewUsers);
		sideBar = (SideBar) findViewById(R.id.sidrbarUser);
		findViewById(R.id.actionbar_left_text).setOnClickListener(this);
		listView.setOnItemClickListener(itemClickListener);
		sideBar.setOnTouchingLetterChangedListener(new SideBarLetterListener(this));
	}

	/**
	 * right SideBar 运行时候文字大小
	 */
	private int computeLetterTextSize() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		// Scales against a 540x960 reference and uses the tighter axis. For example, 1080x1920
		// gives scale 2 and size 46, while 720x1600 gives min(1.333, 1.667) times 23, which rounds
		// to 31.
		float widthScale = width / 540f;
		float heightScale = height / 960f;
		float scale = Math.min(widthScale, heightScale);
		return Math.round(scale * 23);
	}
	
	private void loadIntentUser(){
		// Without a room id extra there is nothing to load, so the screen closes.
		if (getIntent() == null || !getIntent().hasExtra(EXTRA_USER_ID)) {
			finish();
			return;
		}
		
		pinyinHelper = new PinyinHelper();
		long currentChatroomId = getIntent().getLongExtra(EXTRA_USER_ID, -1);
		// If the extra is present but -1, the screen stays open and empty, with neither loading
		// nor finishing.
		if (currentChatroomId != -1) {
			showLoading();
			loadMembers(currentChatroomId);
		}
	}
	
	private void loadMembers(final long chatroomId) {
		if (chatroomId != -1) {
			// The member query, sort and letter scan run on the ChatMessageCenter handler, and
			// only the view update goes back to the UI thread.
			ChatMessageCenter.getInstance().getHandler().post(new Runnable() {
				@Override
				public void run() {
					members = GMClient.getInstance().chatroomManager()
							.getChatroomMemberListWithId(chatroomId); // 获取成员列表
					// The sort comes before the letter scan, because section order follows list
					// order.
					members = sortMembers(members); // 排序

					// 获取拼音首字母列表
					String[] sectionLetters = buildSectionLetters();
					runOnUiThread(() -> showSections(sectionLetters));
				}
			});
		}
	}

	/**
	 * 去除重复元素
	 */
	private ArrayList removeDuplicates(ArrayList list) {
		// Keeps the first copy of each element in its original order, using equals through
		// contains.
		ArrayList dest = new ArrayList();
		for (Object obj : list) {
			if (!dest.contains(obj)) {
				dest.add(obj);
			}
		}
		return dest;
	}

	final String[] buildSectionLetters() {
		String[] sections = null;

		// A null list yields null, which showSections reports as a failure toast.
		if (null == members) {
			return sections;
		}

		String nickname = null;
		String letter = null;
		ArrayList<String> letters = new ArrayList<String>();
		ArrayList<String> otherLetters = new ArrayList<String>();
		int count = members.size();
		// 无首字母的成员移到列表末尾，此时不前进下标
		for (int i = 0; i < count;) {
			GMChatroomMemberInfo friend = members.get(i);
			// Null entries and null nicknames are skipped in place and add no letter.
			if (null == friend || null == friend.getNickname()) {
				i++;
				continue;
			}
			nickname = friend.getNickname();
			letter = pinyinHelper.getSectionLetter(nickname);
			if (TextUtils.isEmpty(letter) || letter.equals("#")) {
				otherLetters.add(letter);
				members.remove(i);
				members.add(friend);
				count--;
			} else {
				letters.add(letter);
				i++;
			}
		}

		// The catch-all letters go after the real ones, and deduplication leaves a single copy of
		// each at the end.
		letters.addAll(otherLetters);
		letters = removeDuplicates(letters);
		// If no letter was collected, sections stays null, which is handled the same as a failed
		// load.
		count = letters != null ? letters.size() : 0;
		if (count > 0) {
			String[] array = new String[count];
			sections = (String[]) letters.toArray(array);
		}

		return sections;
	}

	private void showSections(String[] sectionLetters) {
		hideLoading();

		if (sectionLetters == null) {
			Toast.makeText(this, R.string.Failed_to_get_group_chat_information, Toast.LENGTH_SHORT).show();
		} else {
			sideBar.setSideBarText(sectionLetters, computeLetterTextSize());
			// The adapter is built only once, on the first successful load; later loads just
			// notify it.
			if (adapter == null) {
				adapter = new MemberAdapter();
				listView.setAdapter(adapter);
			} else {
				adapter.notifyDataSetChanged();
			}
		}
	}

	class MemberAdapter extends BaseAdapter implements SectionIndexer, StickyListHeadersAdapter {

		@Override
		public Object getItem(int position) {
			return getMemberAt(position);
		}

		@Override
		public Object[] getSections() { // 获取首字符
			// Returns an empty array, so section lookups go through getPositionForSection and
			// getSectionForPosition by character code.
			return new Object[0];
		}

		@Override
		public int getPositionForSection(int section) { // 根据首字符，获取第一条
			// Linear scan for the first member whose initial's char code equals section; returns
			// -1 if there is none.
			for (int i = 0; i < getCount(); i++) {
				GMChatroomMemberInfo member = getMemberAt(i);
				String l = null;
				if (null == member) {
					continue;
				}
				l = pinyinHelper.getSectionLetter(member.getNickname());
				if (l.charAt(0) == section) {
					return i;
				}
			}
			return -1;
		}

		@Override
		public int getSectionForPosition(int position) { // 根据position， 获取首字符
			GMChatroomMemberInfo member = getMemberAt(position);
			// Returns the initial's char code, e.g. 'A' gives 65, or -1 for a position with no
			// member.
			return null != member ? pinyinHelper.getSectionLetter(member.getNickname()).charAt(0) : -1;
		}

		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) {
			HeaderViewHolder holder = null;
			if (convertView == null) {
				holder = new HeaderViewHolder();
				convertView = LayoutInflater.from(GmSelectAtUserActivity.this).inflate(
						R.layout.user_select_list_header_item, null);
				holder.textView = (TextView) convertView.findViewById(R.id.textViewHeader);
				// The holder is tagged under the layout id as key, so the header and item views
				// keep separate holder slots.
				convertView.setTag(R.layout.user_select_list_header_item, holder);
			} else {
				holder = (HeaderViewHolder) convertView.getTag(R.layout.user_select_list_header_item);
			}
			GMChatroomMemberInfo friend = getMemberAt(position);
			if (null != friend) {
				holder.textView.setText(pinyinHelper.getSectionLetter(friend.getNickname()));
			}
			return convertView;
		}

		@Override
		public long getHeaderId(int position) {
			GMChatroomMemberInfo member = getMemberAt(position);
			// Rows that share an initial share a header id and so a header; a missing member falls
			// back to its position, which gives it a header of its own.
			return null != member ? pinyinHelper.getSectionLetter(member.getNickname()).charAt(0) : position;
		}

		public int getCount() {
			return null == members ? initialCount : members.size();
		}

		public GMChatroomMemberInfo getMemberAt(int position) {
			// Returns null outside [initialCount, size-1], so callers must null-check.
			return (position < initialCount || position > members.size() - 1) ? null : members
					.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ItemViewHolder holder = null;
			if (convertView == null) {
				holder = new ItemViewHolder();
				convertView = LayoutInflater.from(GmSelectAtUserActivity.this).inflate(R.layout.item_em_groupmembers,
						null);
				holder.icon = (ImageView) convertView.findViewById(R.id.item_em_groupmember_icon);
				holder.name = (TextView) convertView.findViewById(R.id.item_em_groupmember_name);
				holder.managerIcon = (ImageView) convertView.findViewById(R.id.item_em_groupmember_manager_icon);
				convertView.setTag(R.layout.item_em_groupmembers, holder);
			} else {
				holder = (ItemViewHolder) convertView.getTag(R.layout.item_em_groupmembers);
			}
			GMChatroomMemberInfo member = getMemberAt(position);
			if (null != member) {
				// The manager icon shows only for the member whose uid equals currentUserId; a uid
				// of -1 never matches.
				if (member.getUid() != -1 && member.getUid() == currentUserId) {
					holder.managerIcon.setVisibility(View.VISIBLE);
				} else {
					holder.managerIcon.setVisibility(View.GONE);
				}
				int size = getResources().getDimensionPixelSize(R.dimen.space_7x);
				// Avatars load as a square of space_7x pixels, with the same drawable as
				// placeholder and error image.
				Glide.with(GmSelectAtUserActivity.this).load(member.getAvatar()).override(size, size)
						.placeholder(R.drawable.login_icon_large).error(R.drawable.login_icon_large).into(holder.icon);
				holder.name.setText(member.getNickname());
			}
			return convertView;
		}

		private class ItemViewHolder {
			ImageView icon;
			ImageView managerIcon;
			TextView name;
		}

		private class HeaderViewHolder {
			TextView textView;
		}

	}

	/**
	 * 排序成员
	 */
	private List<GMChatroomMemberInfo> sortMembers(List<GMChatroomMemberInfo> friends) {
		if (null == friends) {
			return null;
		}

		Collections.sort(friends, new MemberComparator(this));
		return friends;
	}

	/**
	 * 点击成员，返回所选用户的ID和昵称
	 */
	OnItemClickListener itemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			GMChatroomMemberInfo user = adapter.getMemberAt(position);
			Intent data = new Intent();
			if (user != null) {
				// The uid goes out as a String under "user_id", so the caller must read it with
				// getStringExtra. Taps on empty positions return nothing and keep the screen open.
				data.putExtra(EXTRA_USER_ID, String.valueOf(user.getUid()));
				data.putExtra(EXTRA_USER_NAME, user.getNickname());
				setResult(RESULT_OK, data);
				finish();
			}
		}
	};

	private void showLoading() {
		loadingDialog = new LoadingDialog(this);
		loadingDialog.setBackCancelable(true);
		loadingDialog.setTimeout(TIMEOUT_MS);
		try {
			loadingDialog.showWithMessage(getString(R.string.loading));
		} catch (Exception e) {
		}
		// Unless hideLoading cancels it first, the fallback fires one second after the dialog's
		// 60000 ms timeout and closes the screen.
		handler.postDelayed(timeoutRunnable, TIMEOUT_MS + 1000);

	}

	private Runnable timeoutRunnable = new Runnable() {
		@Override
		public void run() {
			hideLoading();
			Toast.makeText(GmSelectAtUserActivity.this, "超时", Toast.LENGTH_SHORT).show();
			finish();
		}
	};

	private void hideLoading() {
		if (loadingDialog != null && loadingDialog.isDialogShowing()) {
			loadingDialog.dismiss();
		}
		if (handler != null) {
			handler.removeCallbacks(timeoutRunnable);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.actionbar_left_text:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Every close path, including the back text, the timeout and a selection, plays the bottom
		// exit animation.
		try {
			overridePendingTransition(R.anim.push_bottom_out, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		if (handler != null) {
			// Clears the pending timeout so it cannot toast or finish after destruction.
			handler.removeCallbacksAndMessages(null);
		}
		super.onDestroy();
	}
}
