/*
 * Builds a messaging tab with a title bar and a three-page pager. The first page is a conversation
 * list and the other two are blank fragments. A tab indicator follows the pager as it moves. The
 * inflated root view is cached across onCreateView calls and reused. Each onViewCreated loads all
 * groups and conversations from the chat client, then builds the pager again. refreshGroupList
 * lets other code refresh the group page through the UI thread.
 */
package com.quavivio.app.all.tabinfo;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavivio.app.all.R;
import com.quavivio.app.all.adapter.InfoFragmentPagerAdapter;
import com.quavivio.app.util.DisplayUtils;
import com.quavivio.app.util.StringUtils;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chatui.ui.ConversationListFragment;
import com.zhy.view.SimpleViewPagerIndicator;

import java.util.ArrayList;

public class InfoMainFragment extends Fragment {

    public TextView titleView;
    private View rootView;
    private ViewPager viewPager;
    private SimpleViewPagerIndicator indicator;
    private ArrayList<Fragment> fragments;
    private ConversationListFragment groupFragment;
    private ConversationListFragment privateChatFragment;
    private ConversationListFragment friendsFragment;

    public static final int TAB_INDEX_FIRST = 0;
    public static final int TAB_INDEX_SECOND = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The root view outlives the fragment's view lifecycle, so a later onCreateView returns
        // the same tree; the else branch detaches it from its old parent first, since Android
        // throws IllegalStateException when a view that still has a parent is added again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.info_main_layout, null);
            titleView = (TextView) rootView.findViewById(R.id.actionbar_title);
            titleView.setText("消息");
            rootView.findViewById(R.id.actionbar_section).setVisibility(View.GONE);
            rootView.findViewById(R.id.actionbar_left).setVisibility(View.GONE);
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Groups and conversations are loaded into the chat client before the pager creates the
        // conversation list that reads them.
        loadConversations();
        setupViewPager(view, false);
    }

    private void loadConversations() {
        EMClient.getInstance().groupManager().loadAllGroups();
        EMClient.getInstance().chatManager().loadAllConversations();
    }

    private void setupViewPager(View view, boolean refresh) {
        viewPager = (ViewPager) view.findViewById(R.id.id_stickynavlayout_viewpager);
        indicator = (SimpleViewPagerIndicator) view.findViewById(R.id.pagerIndicator);
        indicator.setViewPager(viewPager);
        // The height is 16 scaled by the value from DisplayUtils.getDensity(); with a factor of
        // 2.0 it is 32.0f.
        float indicatorHeight = 16.0f * DisplayUtils.getDensity();
        indicator.setParams(indicatorHeight, StringUtils.getColor(R.color.color_main),
            StringUtils.getColor(R.color.color_text_l), 0.0f);

        fragments = new ArrayList<>();
        // The three titles line up by position with the three fragments added below, so their
        // order must stay matched.
        indicator.setTitles(new String[] { "群聊", "私聊", "好友" });

        groupFragment = new ConversationListFragment(TAB_INDEX_FIRST);
        fragments.add(groupFragment);

        // the private chat and friends tabs show empty pages
        fragments.add(new Fragment());
        fragments.add(new Fragment());

        // Pages are held by the hosting activity's fragment manager, not this fragment's child
        // manager.
        viewPager.setAdapter(new InfoFragmentPagerAdapter(
            getActivity().getSupportFragmentManager(), fragments));
        viewPager.setCurrentItem(TAB_INDEX_FIRST);
        // With a limit of 1 and three pages, while the middle page shows, all three pages are kept
        // alive.
        viewPager.setOffscreenPageLimit(1);
        viewPager.addOnPageChangeListener(new MyPageChangeListener());
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    private void refreshAdapter() {
        // Does nothing before setupViewPager has set an adapter, or once the fragment is detached.
        if (viewPager != null && viewPager.getAdapter() != null && !isDetached()) {
            viewPager.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Forwards the selected index and the scroll offset to the indicator, so the title highlight
     * and the underline track swipes; scroll-state changes are ignored.
     */
    public class MyPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageSelected(int position) {
            indicator.changeTitleSelectedState(position);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            indicator.scroll(position, positionOffset);
        }

        @Override
        public void onPageScrollStateChanged(int i) {
        }

    }

    public void refreshGroupList() {
        refreshGroupListOnUiThread();
    }

    /**
     * Posting through runOnUiThread lets callers on any thread use this. If setupViewPager has not
     * yet created groupFragment, nothing is refreshed.
     */
    private void refreshGroupListOnUiThread() {
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (groupFragment != null) {
                    groupFragment.refresh();
                }
            }
        });
    }
}
