/*
 * Lets the user pick one member of a chat group and returns that member's uid to the caller as the
 * activity result. The group ID arrives in the intent extra; a loading dialog and a delayed
 * failure toast are started, and a worker-thread task fetches the group from the server, builds
 * the member ID list, and resolves it into HxDBUser records. The resolved list is sorted by pinyin
 * and its section letters are built, then a message to the main-thread handler fills the side
 * letter bar and the sticky-header list. groupMembers and sectionLetters are written before that
 * message is sent, and the adapter, item clicks and side bar all read groupMembers by position.
 */
package com.quavivio.app.all.tabinfo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.quavivio.app.all.R;
import com.quavivio.app.all.activity.ExActivity;
import com.quavivio.app.all.widget.SideBar;
import com.quavivio.app.framework.widget.LoadingDialog;
import com.quavivio.app.newbusiness.model.response.CommunityUser;
import com.quavivio.app.util.PinyinHelper;
import com.quavivio.app.util.StringUtils;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class EmSelectAtUserActivity extends ExActivity implements View.OnClickListener {
    public static final String EXTRA_USER_ID = "userId";

    private GroupMemberAdapter adapter;
    private StickyListHeadersListView listView = null;
    private SideBar sideBar = null;
    private String ownerId;
    private PinyinHelper pinyinHelper;
    private String[] sectionLetters;
    /**
     * Message code that tells the handler the member list and section letters are ready to show.
     */
    private final int initialState = 0;
    private LoadingDialog progressDialog;
    private List<HxDBUser> groupMembers = null;
    /**
     * Passed to the loading dialog as its timeout; the failure toast is posted one second after
     * this.
     */
    private final int timeoutMillis = 60000;

    /**
     * Created as a field, so it binds to the looper of the thread that builds the activity, which
     * lets the worker task reach the UI by sending it a message.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case initialState:
                    showSections(sectionLetters);
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Posted by showLoading and removed by dismissLoading, so the toast appears only if loading
     * has not finished within the delay.
     */
    private Runnable loadTimeoutTask = new Runnable() {

        @Override
        public void run() {
            Toast.makeText(EmSelectAtUserActivity.this, R.string.failed_to_load_data,
                    Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_em_select_at_user);
        initViews();
        loadGroupFromIntent();
    }

    /**
     * 初始化布局控件，注册一些监听事件
     */
    private void initViews() {
        listView = (StickyListHeadersListView) findViewById(R.id.listViewUsers);

        sideBar = (SideBar) findViewById(R.id.sidrbarUser);

        findViewById(R.id.actionbar_left_text).setOnClickListener(this);
        listView.setOnItemClickListener(itemClickListener);
        sideBar.setOnTouchingLetterChangedListener(new SideBar.TouchingLetterListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
                // The letter's char is passed as the section number, and getPositionForSection
                // compares it with the first char of each member's section letter.
                listView.setSelection(adapter.getPositionForSection(s.charAt(0)));
            }
        });
    }

    /**
     * 计算需要显示的侧边字母的字母大小，按屏幕尺寸相对于540x960缩放
     *
     * @return 字母显示大小
     */
    private int getSideBarTextSize() {
        // Example: a 1080x1920 screen gives min(2.0, 2.0) = 2, so 23 * 2 = 46; 720x1280 gives
        // 1.333, so 30.67 rounds to 31. Using the smaller ratio keeps the letters fitting on
        // screens with a different aspect ratio.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        return Math.round(
                23 * Math.min(dm.widthPixels / (float) 540, dm.heightPixels / (float) 960));
    }

    /**
     * 从Intent获取群ID，然后开始加载
     */
    private void loadGroupFromIntent() {
        // The same extra key carries the group ID in and the chosen user's uid back out.
        if (getIntent() == null || !getIntent().hasExtra(EXTRA_USER_ID)) {
            finish();
            return;
        }
        pinyinHelper = new PinyinHelper();
        String groupId = getIntent().getStringExtra(EXTRA_USER_ID);
        // An empty ID returns without finishing, so the activity stays open with no loading dialog
        // and an empty list.
        if (StringUtils.isEmpty(groupId)) {
            return;
        }
        EMClient.getInstance().groupManager().getGroup(groupId);
        // Owner ID is kept so getView can show the manager icon on the owner's row.
        ownerId = ChatDataManager.getInstance().getOwnerId(groupId);
        showLoading();
        fetchGroupMembers(groupId);
    }

    /**
     * 加载群成员数据，里面会从服务器端加载
     */
    private void fetchGroupMembers(final String groupId) {
        if (TextUtils.isEmpty(groupId)) {
            return;
        }

        // The server request runs on the ChatDataManager work handler instead of the UI thread;
        // any exception is only printed, which leaves the dialog up until its timeout and the
        // delayed toast fire.
        ChatDataManager.getInstance().getWorkHandler().post(new Runnable() {

            @Override
            public void run() {
                try {
                    EMGroup group = EMClient.getInstance().groupManager().getGroupFromServer(groupId);
                    List<String> members = group.getMembers();
                    List<String> admins = group.getAdminList();
                    // Admins go to the front, then the owner is inserted before them, so the order
                    // becomes owner, admins, remaining members.
                    if (members != null && admins != null && admins.size() > 0) {
                        members.addAll(0, admins);
                    }
                    if (members != null && !TextUtils.isEmpty(group.getOwner())) {
                        members.add(0, group.getOwner());
                    }

                    // If the server list is missing or its size, after adding owner and admins,
                    // differs from the group's member count, it is replaced by the locally stored
                    // list, with admins and owner prepended the same way.
                    if (members == null || members.size() != group.getMemberCount()) {
                        members = ChatDataManager.getInstance().getLocalMembers(groupId);
                        if (admins != null && admins.size() > 0) {
                            members.addAll(0, admins);
                        }
                        if (!TextUtils.isEmpty(group.getOwner())) {
                            members.add(0, group.getOwner());
                        }
                    }
                    ChatDataManager.getInstance().resolveUsers(members, group.getOwner(),
                            new ChatDataManager.MembersLoadedListener() {

                                @Override
                                public void onMembersLoaded(List<HxDBUser> members) {
                                    Message msg = handler.obtainMessage();
                                    msg.what = initialState;
                                    // Sorting comes first because buildSectionLetters relies on
                                    // the sorted order and also reorders groupMembers in place.
                                    List<HxDBUser> sorted = sortMembers(members);
                                    groupMembers = sorted;
                                    sectionLetters = buildSectionLetters();
                                    // Only the message crosses to the handler; the data itself is
                                    // passed through the groupMembers and sectionLetters fields.
                                    EmSelectAtUserActivity.this.handler.sendMessage(msg);
                                }
                            });
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * 去除重复元素，保留原有顺序
     */
    private ArrayList removeDuplicates(ArrayList arrList) {
        // Keeps the first occurrence of each value with a linear contains check, so for example
        // [A, A, B, #, #] becomes [A, B, #].
        ArrayList list = new ArrayList();
        for (Object obj : arrList) {
            if (!list.contains(obj)) {
                list.add(obj);
            }
        }
        return list;
    }

    /**
     * 得到有序的不重复的section字符数组
     */
    private String[] buildSectionLetters() {
        if (groupMembers == null) {
            return null;
        }

        // 把所有索引字母放到一个集合中
        ArrayList sectionList = new ArrayList();
        ArrayList numberOrSymbolList = new ArrayList();

        int size = groupMembers.size();
        for (int i = 0; i < size; i++) {
            HxDBUser inchargeInfo = groupMembers.get(i);
            if (inchargeInfo == null || inchargeInfo.getUser() == null) {
                continue;
            }
            String sectionLetter = pinyinHelper.getSectionLetter(inchargeInfo.getUser().getName());
            // Members whose name gives an empty letter or "#" are moved to the end of
            // groupMembers, and their letter is collected separately so "#" comes last among the
            // sections.
            if (!TextUtils.isEmpty(sectionLetter) && !sectionLetter.equals("#")) {
                sectionList.add(sectionLetter);
            } else {
                numberOrSymbolList.add(sectionLetter);
                // Removing at i shifts the next member into slot i, so i is stepped back to
                // revisit it, and size is reduced so the members already moved to the end are not
                // checked again. Example: sorted [123, Amy, Bob] becomes [Amy, Bob, 123] and
                // yields sections [A, B, #].
                groupMembers.remove(i);
                groupMembers.add(inchargeInfo);
                --size;
                --i;
            }
        }

        sectionList.addAll(numberOrSymbolList);
        // 去除重复的字母
        ArrayList singledSectionList = removeDuplicates(sectionList);
        // A null result makes showSections show the failure toast instead of the list.
        if (singledSectionList == null || singledSectionList.size() <= 0) {
            return null;
        } else {
            return (String[]) singledSectionList.toArray(new String[singledSectionList.size()]);
        }

    }

    /**
     * 显示群成员
     *
     * @param sections 分段显示字符
     */
    private void showSections(String[] sections) {
        // Reached only through the handler message, so it runs on the handler's thread; it also
        // cancels the pending timeout toast.
        dismissLoading();
        if (sections == null) {
            Toast.makeText(this, R.string.Failed_to_get_group_chat_information, Toast.LENGTH_SHORT)
                    .show();

        } else {
            sideBar.setSideBarText(sections, getSideBarTextSize());
            // The adapter reads groupMembers directly, so a later load only needs
            // notifyDataSetChanged.
            if (adapter == null) {
                adapter = new GroupMemberAdapter(getApplicationContext());
                listView.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private List<HxDBUser> sortMembers(List<HxDBUser> members) {
        if (members == null) {
            return null;
        }
        // Sorts the given list in place, case-insensitively by the pinyin of each user name, and
        // returns the same list object.
        Collections.sort(members, new Comparator<HxDBUser>() {

            @Override
            public int compare(HxDBUser infoA, HxDBUser infoB) {
                return pinyinHelper.getPinyin(infoA.getUser().getName())
                        .compareToIgnoreCase(pinyinHelper.getPinyin(infoB.getUser().getName()));
            }
        });
        return members;
    }

    private void showLoading() {
        progressDialog = new LoadingDialog(EmSelectAtUserActivity.this);
        // The dialog can be dismissed by touch, but the delayed toast still fires unless
        // dismissLoading removes it.
        progressDialog.setTouchCancelable(true);
        progressDialog.setTimeout(timeoutMillis);
        try {
            progressDialog.showMessage(getString(R.string.loading));
        } catch (Exception e) {

        }
        // The toast fires 61000 ms after showing, one second after the dialog's own 60000 ms
        // timeout.
        handler.postDelayed(loadTimeoutTask, timeoutMillis + 1000);
    }

    private void dismissLoading() {
        if (progressDialog != null && progressDialog.isDialogShowing()) {
            progressDialog.dismiss();
        }
        if (handler != null) {
            handler.removeCallbacks(loadTimeoutTask);
        }
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Position is used as an index straight into groupMembers, which matches the adapter
            // because getItem reads the same list.
            if (position < 0 || position >= groupMembers.size()) {
                return;
            }
            HxDBUser chatUser = groupMembers.get(position);
            if (chatUser == null) {
                return;
            }
            CommunityUser user = chatUser.getUser();
            if (user == null) {
                return;
            }

            Intent result = new Intent();
            // The result carries the selected member's uid under EXTRA_USER_ID, with RESULT_OK.
            result.putExtra(EXTRA_USER_ID, user.getUid());
            setResult(RESULT_OK, result);
            finish();
        }
    };

    class GroupMemberAdapter extends BaseAdapter implements SectionIndexer,
            StickyListHeadersAdapter {
        private Context context;

        public GroupMemberAdapter(Context context) {
            super();
            this.context = context;
        }

        @Override
        public Object[] getSections() {
            // Returns no section objects; the side bar works through getPositionForSection
            // instead.
            return new Object[0];
        }

        @Override
        public int getPositionForSection(int section) {
            // Linear scan returning the first member whose section letter starts with the given
            // char, or -1 when no member has that letter.
            for (int i = 0; i < getCount(); i++) {
                HxDBUser inchargeInfo = (HxDBUser) getItem(i);
                if (inchargeInfo != null
                        && pinyinHelper.getSectionLetter(inchargeInfo.getUser().getName())
                        .charAt(0) == section) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public int getSectionForPosition(int position) {
            HxDBUser item = (HxDBUser) getItem(position);
            if (item != null) {
                // The section number is the char code of the letter, for example 'A' gives 65.
                return pinyinHelper.getSectionLetter(item.getUser().getName()).charAt(0);
            }
            return -1;
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            HeaderHolder headerHolder;
            if (convertView == null) {
                headerHolder = new HeaderHolder();
                convertView = LayoutInflater.from(EmSelectAtUserActivity.this)
                        .inflate(R.layout.user_select_list_header_item, null);
                headerHolder.headerView = (TextView) convertView.findViewById(R.id.textViewHeader);
                // The holder is stored under the layout ID as tag key, so it is read back with the
                // same key when the view is recycled.
                convertView.setTag(R.layout.user_select_list_header_item, headerHolder);
            } else {
                headerHolder = (HeaderHolder) convertView
                        .getTag(R.layout.user_select_list_header_item);
            }

            HxDBUser item = (HxDBUser) getItem(position);
            if (item != null) {
                headerHolder.headerView.setText(pinyinHelper.getSectionLetter(item.getUser().getName()));
            }
            return convertView;
        }

        @Override
        public long getHeaderId(int position) {
            HxDBUser item = (HxDBUser) getItem(position);
            if (item != null) {
                // Using the letter's char code as header ID makes every member with the same
                // letter share one sticky header; a missing item falls back to its position.
                return pinyinHelper.getSectionLetter(item.getUser().getName()).charAt(0);
            }
            return position;
        }

        @Override
        public int getCount() {
            return groupMembers == null ? 0 : groupMembers.size();
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions return null, and callers skip null items.
            if (position < 0 || position > groupMembers.size() - 1) {
                return null;
            }
            return groupMembers.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MemberHolder memberHolder = null;
            if (convertView == null) {
                memberHolder = new MemberHolder();
                convertView = LayoutInflater.from(EmSelectAtUserActivity.this)
                        .inflate(R.layout.item_em_groupmembers, null);
                memberHolder.avatarView = (ImageView) convertView
                        .findViewById(R.id.item_em_groupmember_icon);
                memberHolder.nameView = (TextView) convertView
                        .findViewById(R.id.item_em_groupmember_name);
                memberHolder.managerIconView = (ImageView) convertView
                        .findViewById(R.id.item_em_groupmember_manager_icon);
                convertView.setTag(R.layout.item_em_groupmembers, memberHolder);
            } else {
                memberHolder = (MemberHolder) convertView.getTag(R.layout.item_em_groupmembers);
            }

            HxDBUser item = (HxDBUser) getItem(position);
            if (item != null) {
                CommunityUser user = item.getUser();

                if (user != null) {
                    // The manager icon marks only the row whose uid equals the owner ID loaded
                    // from ChatDataManager.
                    if (user.getUid() != null && user.getUid().equals(ownerId)) {
                        memberHolder.managerIconView.setVisibility(View.VISIBLE);
                    } else {
                        memberHolder.managerIconView.setVisibility(View.GONE);

                    }

                    // The avatar is decoded at the space_9x dimension in pixels, and the default
                    // avatar is the placeholder, the error image and the image used when the user
                    // has none.
                    int size = context.getResources().getDimensionPixelOffset(R.dimen.space_9x);
                    if (user.getImg() != null) {
                        Glide.with(context).load(user.getImg())
                                .override(size, size)
                                .centerCrop()
                                .placeholder(R.drawable.ease_default_avatar)
                                .error(R.drawable.ease_default_avatar)
                                .into(memberHolder.avatarView);
                    } else {
                        // Loading the default drawable through Glide, rather than setting it
                        // directly, also replaces any image a recycled row still shows.
                        Glide.with(context)
                                .load(Integer.valueOf(R.drawable.ease_default_avatar))
                                .override(size, size)
                                .centerCrop()
                                .placeholder(R.drawable.ease_default_avatar)
                                .error(R.drawable.ease_default_avatar)
                                .into(memberHolder.avatarView);
                    }
                    memberHolder.nameView.setText(user.getName());

                }

            }
            return convertView;
        }

        private class MemberHolder {
            ImageView avatarView;
            TextView nameView;
            ImageView managerIconView;

        }

        private class HeaderHolder {
            TextView headerView;
        }
    }

    @Override
    public void onClick(View v) {
        // The left action-bar text works as a back button.
        switch (v.getId()) {
            case R.id.actionbar_left_text:
                EmSelectAtUserActivity.this.finish();
                break;
        }

    }

    @Override
    public void finish() {
        super.finish();

        try {
            // Every finish, including after a selection, plays the push_bottom_out exit animation;
            // exceptions from it are ignored.
            overridePendingTransition(R.anim.push_bottom_out, 0);
        } catch (Exception e) {
        }

    }

    @Override
    protected void onDestroy() {
        if (handler != null) {
            // Clears the pending timeout toast and any queued show message, so neither runs after
            // the activity is destroyed.
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }
}
