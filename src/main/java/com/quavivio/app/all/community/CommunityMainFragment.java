package com.quavivio.app.all.community;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.R;
import com.quavivio.app.all.activity.CommunityAccountSettingActivity;
import com.quavivio.app.all.activity.CommunityAddTopicActivity;
import com.quavivio.app.all.activity.CommunityBindPhoneActivity;
import com.quavivio.app.all.activity.CommunityCommentListActivity;
import com.quavivio.app.all.activity.CommunityMyPageActivity;
import com.quavivio.app.all.activity.CommunitySectionListActivity;
import com.quavivio.app.all.activity.MyActivityActivity;
import com.quavivio.app.all.activity.TabCommunityActivity;
import com.quavivio.app.all.adapter.CommunityFragmentPagerAdapter;
import com.quavivio.app.all.tabinfo.GMTabInfoActivity;
import com.quavivio.app.all.tabinfo.TabInfoActivity;
import com.quavivio.app.all.widget.BottomActionbarGroup;
import com.quavivio.app.all.widget.PopupMenu;
import com.quavivio.app.all.widget.PopupMenuLeft;
import com.quavivio.app.framework.util.PrefsUtil;
import com.quavivio.app.newbusiness.model.response.CommunityTopic;
import com.quavivio.app.newbusiness.ui.wallet.BindWechatActivity;
import com.quavivio.app.newbusiness.ui.wallet.MyWalletActivity;
import com.quavivio.app.util.ConfigUtils;
import com.quavivio.app.util.ListViewStyles;
import com.quavivio.app.util.NearbyEvent;
import com.quavivio.app.util.NearbyListener;
import com.quavivio.app.util.StatsUtils;
import com.quavivio.app.util.StringUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;
import com.zhy.view.ScrollManagerLayout;
import com.zhy.view.SimpleViewPagerIndicator;

import java.util.ArrayList;

public class CommunityMainFragment extends Fragment implements View.OnClickListener,
        NearbyListener {

    private View rootView;

    private TextView newMsgText;

    public ImageView actionBarIconView;
    public ImageView actionBarLeft;
    public ImageView actionBarRight;
    public TextView actionBarTitle;

    public ScrollManagerLayout scrollLayout;
    private View stickyTopView;

    private ViewPager viewPager;
    private SimpleViewPagerIndicator pagerIndicator;
    private ArrayList<Fragment> fragments;

    public static final int TAB_SQUARE = 0;
    public static final int TAB_RECOMMEND = 1;

    public static int newCommentCount = 0;
    private int unreadCount = 0;
    public static int REQUEST_INFO = 10001;

    private boolean needsScrollListener = false;

    private long lastNewMsgCount = 0;
    private TopicListFragment currentFragment;

    private TopicListFragment squareFragment;
    private TopicListFragment recommendFragment;
    private View loadingLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.community_main_layout, null);
            loadingLayout = rootView
                    .findViewById(R.id.loading_layout);
            loadingLayout.setVisibility(View.VISIBLE);
            setLoadingVisible(false);

            actionBarLeft = (ImageView) rootView
                    .findViewById(R.id.actionbar_left);

            unreadCount = BottomActionbarGroup.getUnreadMsgCountTotal()
                    + newCommentCount;
            updateLeftIcon(unreadCount);

            actionBarRight = (ImageView) rootView
                    .findViewById(R.id.actionbar_right);
            actionBarRight.setImageResource(R.drawable.actionbar_to_topic);
            actionBarRight.setVisibility(View.VISIBLE);
            actionBarTitle = (TextView) rootView
                    .findViewById(R.id.actionbar_title);
            actionBarTitle.setText(getText(R.string.community_title));
            errorBindPhoneText = (TextView) rootView.findViewById(R.id.error_unbind_phone_tv);
            errorLayout = rootView.findViewById(R.id.error_layout);
            errorProgress = (ProgressBar) errorLayout.findViewById(android.R.id.progress);
            errorBindPhoneText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openBindPhone();
                }
            });
            errorLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    errorProgress.setVisibility(View.VISIBLE);
                    ((TabCommunityActivity) getActivity()).requestLogin();
                }
            });
            scrollLayout = (ScrollManagerLayout) rootView
                    .findViewById(R.id.scrollManagerLayout);
            stickyTopView = rootView
                    .findViewById(R.id.id_stickynavlayout_topview);
            newMsgText = (TextView) rootView.findViewById(R.id.new_msg);

            actionBarLeft.setOnClickListener(this);
            actionBarRight.setOnClickListener(this);
            actionBarTitle.setOnClickListener(this);
            newMsgText.setOnClickListener(this);

        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }

        leftPopupMenu = new PopupMenuLeft(getActivity(), unreadCount);
        rightPopupMenu = new PopupMenu(getActivity());

        return rootView;
    }

    public void setLoadingVisible(boolean refresh) {
        if (loadingLayout != null) {
            if (AllOnlineApp.getCommunityUser().isLogin() || refresh) {
                loadingLayout.setVisibility(View.GONE);
            } else {
                loadingLayout.setVisibility(View.VISIBLE);
            }
        }
    }


    private ProgressBar errorProgress;
    private TextView errorBindPhoneText;
    private View errorLayout;

    private void showErrorLayout() {
        errorLayout.setVisibility(View.VISIBLE);
        errorProgress.setVisibility(View.GONE);
    }

    private void showBindPhoneError() {
        errorBindPhoneText.setVisibility(View.VISIBLE);
    }

    private void hideErrorLayout() {
        errorLayout.setVisibility(View.GONE);
    }

    private void hideBindPhoneError() {
        errorBindPhoneText.setVisibility(View.GONE);
    }

    private void openBindPhone() {
        Intent intent = new Intent(getActivity(), CommunityBindPhoneActivity.class);
        startActivity(intent);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViewPager(view, false);
    }

    private void setupViewPager(View rootView, boolean refresh) {
        if (viewPager == null || fragments == null || refresh) {
            viewPager = (ViewPager) rootView
                    .findViewById(R.id.id_stickynavlayout_viewpager);
            pagerIndicator = (SimpleViewPagerIndicator) rootView
                    .findViewById(R.id.pagerIndicator);
            pagerIndicator.setViewPager(viewPager);
            pagerIndicator.setParams(
                    getResources().getDimensionPixelSize(R.dimen.text_l),
                    StringUtils.getColor(R.color.color_main),
                    StringUtils.getColor(R.color.color_text_l), 0);

            fragments = new ArrayList<Fragment>();
            pagerIndicator.setTitles(new String[]{getString(R.string.square), getString(R.string.recommend)});

            squareFragment = new SquareFragment(TAB_SQUARE);
            recommendFragment = new RecommendFragment(TAB_RECOMMEND);
            fragments.add(squareFragment);
            fragments.add(recommendFragment);

            viewPager.setAdapter(new CommunityFragmentPagerAdapter(
                    getActivity().getSupportFragmentManager(), fragments));

            viewPager.setCurrentItem(0);
            viewPager.setOffscreenPageLimit(1);

            viewPager.addOnPageChangeListener(new MyPageChangeListener());

        }

    }

    @Override
    public void onResume() {
        super.onResume();
        if (currentFragment instanceof SquareFragment || currentFragment instanceof RecommendFragment) {
            StatsUtils.report(currentFragment.adapter, currentFragment.topicList, currentFragment.statsData);
        }
        switchTab(currentTab);

        if (needsScrollListener) {
            needsScrollListener = false;
            setScrollListeners();
        }

        updateNewCommentCount((int) PrefsUtil.getLong("unread_num_comment", 0));

        refreshLoginState();

    }

    public void refreshLoginState() {
        if (AllOnlineApp.getCommunityUser().isLogin()) {
            pagerIndicator.setEnabled(true);
            scrollLayout.setVisibility(View.VISIBLE);

            // 非体验用户或已绑定手机号时隐藏绑定提示
            if ((!"体验用户".equals(AllOnlineApp.sAccount)
                    || AllOnlineApp.getCommunityUser().isBindPhone())
                    && errorBindPhoneText.getVisibility() == View.VISIBLE) {
                hideBindPhoneError();
                errorBindPhoneText.post(this::notifyAdapter); // later: onResume runs within the fragment manager's transaction
            } else if ("体验用户".equals(AllOnlineApp.sAccount) && !AllOnlineApp.getCommunityUser().isBindPhone()) {
                showBindPhoneError(); // 体验用户未绑定手机号时显示绑定提示
            }

            hideErrorLayout();

            actionBarLeft.setEnabled(true);
            actionBarRight.setEnabled(true);
        } else {
            pagerIndicator.setEnabled(false);
            scrollLayout.setVisibility(View.GONE);

            if (loadFailed) {
                showErrorLayout();
            } else {
                hideErrorLayout();
            }
            hideBindPhoneError();
            actionBarLeft.setEnabled(false);
            actionBarRight.setEnabled(false);
        }

    }

    private void notifyAdapter() {
        if (viewPager != null && viewPager.getAdapter() != null && !isDetached()) {
            viewPager.getAdapter().notifyDataSetChanged();
        }
    }

    private void setScrollListeners() {
        for (int i = 0; fragments != null && i < fragments.size(); i++) {
            Fragment f = fragments.get(i);
            if (f instanceof TopicListFragment) {
                TopicListFragment p = (TopicListFragment) f;
                PullToRefreshListView listView = p.pullRefreshView;
                if (listView != null) {
                    listView.getRefreshableView().setOnScrollListener(
                            new AbsListView.OnScrollListener() {

                                @Override
                                public void onScrollStateChanged(AbsListView view,
                                                                 int scrollState) {

                                }

                                @Override
                                public void onScroll(AbsListView view,
                                                     int firstVisibleItem, int visibleItemCount,
                                                     int totalItemCount) {
                                    if (firstVisibleItem == 0) {
                                        collapseTopBar();
                                    }
                                }

                            });
                }
            }
        }
    }

    public boolean hasNearbyUpdate = false;

    @Override
    public void onNearbyChanged(NearbyEvent event) {
        hasNearbyUpdate = true;
        updateTitleImage();
    }

    public void updateTitleImage() {
        int position = -1;
        if (recommendFragment != null) {
            position = recommendFragment.getTabType();
        }

        if (hasNearbyUpdate) {
            hasNearbyUpdate = false;
            pagerIndicator.setTitleImage(position,
                    R.drawable.rp_nearby_title);
        } else {
            pagerIndicator.setTitleImage(position,
                    0);
        }

    }

    private boolean switchTab(int newTabIndex) {

        boolean tabChanged = true;

        if (newTabIndex == 0) {
            if (squareFragment.getTabType() == 0) {
                currentFragment = squareFragment;
            } else {
                currentFragment = recommendFragment;
            }
        } else if (newTabIndex == 1) {
            if (squareFragment.getTabType() == 1) {
                currentFragment = squareFragment;
            } else {
                currentFragment = recommendFragment;
            }

        }

        if (currentFragment.resultPending) {
            currentFragment.resetPaging();
            ListViewStyles.autoRefresh(currentFragment.pullRefreshView);
        }

        if (currentTab == newTabIndex) {
            tabChanged = false;
        } else {
            currentTab = newTabIndex;
        }
        return tabChanged;
    }

    @Override
    public void onClick(View v) {
        if (AllOnlineApp.getCommunityUser().isLogin()) {
            switch (v.getId()) {
                case R.id.actionbar_left:
                    leftPopupMenu.showAtAnchor(R.id.actionbar_left);
                    leftPopupMenu
                            .setMenuListener(new PopupMenuLeft.PopupMenuLeftListener() {

                                @Override
                                public void onClick(PopupMenuLeft.MENUENUM type) {
                                    if (type == PopupMenuLeft.MENUENUM.SECTION) {
                                        Intent intent = new Intent(
                                                getActivity(),
                                                CommunitySectionListActivity.class);
                                        intent.putExtra("fromMain", true);
                                        StringUtils.startActivity(getActivity(), intent);
                                        getActivity().getSupportFragmentManager().popBackStack();
                                    } else if (type == PopupMenuLeft.MENUENUM.ACCOUNT) {
                                        Intent intent = new Intent(
                                                getActivity(),
                                                CommunityAccountSettingActivity.class);
                                        StringUtils.startActivity(getActivity(), intent);
                                    } else if (type == PopupMenuLeft.MENUENUM.PERSONAL) {
                                        Intent intent = new Intent(
                                                getActivity(),
                                                CommunityMyPageActivity.class);
                                        StringUtils.startActivity(getActivity(), intent);

                                    } else if (type == PopupMenuLeft.MENUENUM.INFO) {

                                        if (ConfigUtils.isGmVersion()) {
                                            Intent intent = new Intent(
                                                    getActivity(),
                                                    GMTabInfoActivity.class);
                                            intent.putExtra("new_comment_count", newCommentCount);
                                            startActivityForResult(intent, REQUEST_INFO);
                                        } else {
                                            Intent intent = new Intent(
                                                    getActivity(),
                                                    TabInfoActivity.class);
                                            intent.putExtra("new_comment_count", newCommentCount);
                                            startActivityForResult(intent, REQUEST_INFO);
                                        }

                                    } else if (type == PopupMenuLeft.MENUENUM.ACTIVITY) {
                                        Intent intent = new Intent(
                                                getActivity(),
                                                MyActivityActivity.class);
                                        StringUtils.startActivity(getActivity(), intent);
                                    } else if (type == PopupMenuLeft.MENUENUM.WALLET) {
                                        Intent intent = new Intent(
                                                getActivity(),
                                                MyWalletActivity.class);
                                        StringUtils.startActivity(getActivity(), intent);
                                    }

                                }
                            });

                    MobclickAgent.onEvent(getActivity(), "addtopic_from_homepage");

                    break;
                case R.id.actionbar_right:
                    rightPopupMenu.show(R.id.actionbar_right);
                    rightPopupMenu
                            .setOnMenuClickListener(new PopupMenu.PopupMenuListener() {
                                @Override
                                public void onClick(PopupMenu.MENUENUM type) {
                                    if (type == PopupMenu.MENUENUM.TOPIC) {
                                        Intent intent = new Intent(
                                                getActivity(),
                                                CommunityAddTopicActivity.class);
                                        startActivityForResult(intent, 1003);
                                    } else if (type == PopupMenu.MENUENUM.REDPACKET) {
                                        if (!isWechatBound()) {
                                            Intent intent = new Intent(getContext(), BindWechatActivity.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                                            getContext().startActivity(intent);
                                        } else {
                                            Intent intent = new Intent(
                                                    getActivity(),
                                                    CommunityAddTopicActivity.class);
                                            intent.putExtra("new_topic_type", 1);
                                            startActivityForResult(intent, 1003);
                                        }
                                    }
                                }
                            });

                    MobclickAgent.onEvent(getActivity(), "addtopic_from_homepage");

                    break;

                case R.id.new_msg:
                    stickyTopView.setVisibility(View.GONE);
                    newMsgText.setText("");

                    if (getActivity() != null) {
                        Intent intent = new Intent(getActivity(),
                                CommunityCommentListActivity.class);
                        intent.putExtra("intent_isnewcomment", true);
                        startActivity(intent);
                    }

                    break;

                default:
                    break;
            }
        }
    }

    //是否绑定微信
    private boolean isWechatBound() {
        return AllOnlineApp.getCommunityUser().isWechatBinded();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        needsScrollListener = true;
    }

    /** The host tells which of its tabs shows: the new-comment count is read again. */
    public void setParentTabIndex(int index) {
        updateNewCommentCount((int) PrefsUtil.getLong("unread_num_comment", 0));
    }

    public void updateNewCommentCount(int newCommentCount2) {
        unreadCount -= newCommentCount;
        newCommentCount = newCommentCount2;
        unreadCount += newCommentCount;
        updateLeftIcon(unreadCount);

        if (leftPopupMenu != null) {
            leftPopupMenu.setInfoTipsCount(unreadCount);
        }

        if (stickyTopView == null || newMsgText == null || scrollLayout == null) {
            return;
        }

        if (newCommentCount > 0) {
            boolean isNewFound = (lastNewMsgCount != newCommentCount);
            if (stickyTopView.getVisibility() != View.VISIBLE
                    || lastNewMsgCount != newCommentCount) {
                stickyTopView.setVisibility(View.VISIBLE);

                String str = getString(R.string.new_msg, newCommentCount);
                newMsgText.setText(str);
                lastNewMsgCount = newCommentCount;
                if (stickyTopView.getHeight() > 0 && isNewFound) {
                    scrollLayout.scrollTo(0, -stickyTopView.getHeight());
                    stickyTopView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            boolean needsCollapse = lastNewMsgCount > 0;
            lastNewMsgCount = 0L;

            stickyTopView.setVisibility(View.GONE);
            newMsgText.setText("");
            if (needsCollapse) {

                scrollLayout.scrollTo(0, 0);
                stickyTopView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (requestCode == 1003 && resultCode == Activity.RESULT_OK) {
                handleTopicResult(data);
            } else if (requestCode == REQUEST_INFO && resultCode == Activity.RESULT_OK) {
                unreadCount = BottomActionbarGroup.getUnreadMsgCountTotal()
                        + newCommentCount;
                leftPopupMenu.setInfoTipsCount(unreadCount);
                updateLeftIcon(unreadCount);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateLeftIcon(int unreadCount) {
        if (actionBarLeft != null) {
            if (unreadCount > 0) {
                actionBarLeft
                        .setImageResource(R.drawable.popupmenu_left_tips_icon);
            } else {
                actionBarLeft.setImageResource(R.drawable.popupmenu_left_icon);
            }
        }
    }

    PopupMenuLeft leftPopupMenu;
    PopupMenu rightPopupMenu;

    public void handleTopicResult(Intent data) {
        if (viewPager != null) {
            if (currentFragment.getTabType() != TAB_SQUARE) {
                viewPager.setCurrentItem(TAB_SQUARE);
            }
            try {
                CommunityTopic topic = (CommunityTopic) data
                        .getSerializableExtra("topicData");
                if(topic != null){
                    if (squareFragment.getTabType() == TAB_SQUARE){
                        ((SquareFragment)squareFragment).insertTopic(topic);
                    }else if(recommendFragment.getTabType() == TAB_SQUARE){
                        ((SquareFragment)recommendFragment).insertTopic(topic);
                    }
                }

            } catch (Exception e) {
            }
        }

    }

    public void refreshCurrentList() {
        try {

            if (currentFragment != null
                    && currentFragment.pullRefreshView != null) {
                if (currentFragment instanceof SquareFragment) {
                    currentFragment.pullRefreshView
                            .setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
                    ListViewStyles.autoRefresh(currentFragment.pullRefreshView,
                            true);
                }
            } else if (squareFragment != null
                    && squareFragment.pullRefreshView != null) {
                squareFragment.pullRefreshView
                        .setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
                ListViewStyles.autoRefresh(squareFragment.pullRefreshView, true);

            }
            collapseTopBar();
        } catch (Exception e) {
        }
    }

    public static int currentTab = 0;

    private void collapseTopBar() {
        scrollLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(stickyTopView.getVisibility() != View.GONE){

                    scrollLayout.scrollBy(0, -scrollLayout.maxScrollY);
                }
            }
        }, 100);
    }

    private boolean loadFailed = false;
    public void showLoadFailure(){
        loadFailed = true;
        refreshLoginState();
    }

    public class MyPageChangeListener implements
            ViewPager.OnPageChangeListener {

        public void onPageScrollStateChanged(int arg0) {
        }

        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {

            pagerIndicator.scroll(position, positionOffset);

        }

        public void onPageSelected(int position) {
            pagerIndicator.changeTitleSelectedState(position);

            switchTab(position);

        }
    }

}
