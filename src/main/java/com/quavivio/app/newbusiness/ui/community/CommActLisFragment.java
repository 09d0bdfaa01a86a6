/*
 * Shows a pull-to-refresh, paged list of community activities for one category, which is read from
 * the fragment arguments. Nothing is loaded until the view exists and the page is visible. Pulling
 * down resets the paging cursor (readPointer, lastId) and loads again from the start. Pulling up
 * sends the cursor from the last response to fetch the next page. Each request is an Rx
 * subscription kept in subscriptions, and handleActs either replaces or appends to the activities
 * list the adapter shows, then sets the empty hint and the end-of-list footer. Tapping a row opens
 * the detail screen for that item's id.
 */
package com.quavivio.app.newbusiness.ui.community;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavivio.app.all.R;
import com.quavivio.app.all.AppSession;
import com.quavivio.app.all.activity.CommActDetailActivity;
import com.quavivio.app.all.bean.CommunityAct;
import com.quavivio.app.all.bean.CommunityActs;
import com.quavivio.app.all.bean.CommunityReadpos;
import com.quavivio.app.newbusiness.data.ApiClient;
import com.quavivio.app.newbusiness.data.ApiSubscriber;
import com.quavivio.app.newbusiness.data.ExceptionHandle;
import com.quavivio.app.newbusiness.data.RxSchedulers;
import com.quavivio.app.newbusiness.model.response.RespActList;
import com.quavivio.app.util.FooterHelper;
import com.quavivio.app.util.ListViewStyles;
import com.quavivio.app.util.ShareHelper;
import com.quavivio.app.util.HintView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;

/**
 * 社区 - leimu
 */

public class CommActLisFragment extends Fragment {

    private static final String TAG = CommActLisFragment.class.getName();
    /**
     * Both this flag and visibleToUser must be true before loadFirstPage sends a request, so the
     * first load happens on whichever of onViewCreated or setUserVisibleHint(true) comes second.
     */
    private boolean viewCreated;
    private boolean visibleToUser;

    private static final int MODE_REFRESH = 0;
    private static final int MODE_LOAD_MORE = 1;
    /**
     * Paging cursor sent with each request, together with lastId: reset to 0 and "0" on refresh,
     * and replaced from the readpos of each response.
     */
    private double readPointer = 0;

    private ShareHelper shareManager;

    private CommunityActs communityActs;
    /**
     * Holds every request started by loadActs; onDestroyView clears it, which disposes them so no
     * callback reaches the discarded list view.
     */
    private io.reactivex.disposables.CompositeDisposable subscriptions = new io.reactivex.disposables.CompositeDisposable();
    private String lastId = "0";
    private final int PAGE_SIZE = 15; // 十五条数据
    private final int REFRESH_TYPE = 1; // 刷新
    private final int LOAD_MORE_TYPE = 2; // 更多
    private int pendingScrollPosition = 0;
    private PullToRefreshListView listView = null;
    private ActivityListAdapter adapter;
    protected HintView hintView;
    /**
     * The adapter holds this same instance, so handleActs changes it in place and then notifies
     * the adapter.
     */
    private ArrayList<CommunityAct> activities = new ArrayList<>();
    private static final String ARGUMENT_CATEGORY_KEY = "ARGUMENT_CATEGORY"; // 分类
    private int category = 0;


    public CommActLisFragment() {
    }

    /**
     * The category travels in the arguments Bundle, which survives fragment recreation;
     * onViewCreated reads it back with 0 as the default.
     */
    public static CommActLisFragment newInstance(int category) {
        CommActLisFragment fragment = new CommActLisFragment();
        Bundle arg = new Bundle();
        arg.putInt(ARGUMENT_CATEGORY_KEY, category);
        fragment.setArguments(arg);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle arg = getArguments();
        if (arg != null) {
            this.category = arg.getInt(ARGUMENT_CATEGORY_KEY, 0);
        }

        shareManager = new ShareHelper();
        listView = (PullToRefreshListView) view.findViewById(R.id.actListListView);
        initListView();
        // A fresh list on each view creation, so a recreated view starts empty and the new adapter
        // is bound to this instance.
        activities = new ArrayList<>();
        adapter = new ActivityListAdapter(getActivity(), activities);
        listView.setAdapter(adapter);
        hintView = new HintView(getContext(), listView.getRefreshableView());

        TextView textView = (TextView) view.findViewById(R.id.textView);
        textView.setText("catogery:" + category);
        // Must be set before loadFirstPage, whose guard would otherwise drop the call; the load
        // still proceeds only if the page is already visible.
        viewCreated = true;
        loadFirstPage();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_comm_act_lis, container, false);
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Each time the page becomes visible the list is reloaded from the first page; when it is
        // hidden, onHidden is called, which does nothing here.
        if (getUserVisibleHint()) {
            this.visibleToUser = true;
            refreshData();
        } else {
            this.visibleToUser = false;
            onHidden();
        }
    }

    protected void refreshData() {
        loadFirstPage();
    }

    protected void onHidden() {

    }

    private void initListView() {
        // BOTH enables pull-down (loadFirstPage) and pull-up (loadNextPage).
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        ListViewStyles.applyStyle(listView);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2 <ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase <ListView> PullToRefreshBase) {
                loadFirstPage();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase <ListView> PullToRefreshBase) {
                loadNextPage();
            }

        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView <?> parent, View view, int position, long id) {
                // 列表有一个头部，位置需要减一
                position -= 1;
                // Example: a tap on position 1 maps to index 0, while the header at 0 gives -1 and
                // is ignored.
                if (position < 0) {
                    return;
                }
                // The size check also ignores taps on footer rows, whose adjusted position is
                // activities.size() or more.
                if (position >= 0 && position < activities.size() && activities.get(position) != null) {
                    Intent intent = new Intent(getContext(), CommActDetailActivity.class);
                    intent.putExtra("activityId", activities.get(position).getId());
                    startActivity(intent);
                }
            }
        });

    }

    private void loadFirstPage() {
        if (!visibleToUser || !viewCreated) {
            return;
        }
        readPointer = 0;
        lastId = "0";
        loadActs(MODE_REFRESH);
    }

    /**
     * Not guarded by the visibility flags; it uses the cursor exactly as the last response left
     * it.
     */
    private void loadNextPage() {
        loadActs(MODE_LOAD_MORE);
    }

    // 根据开始id获取数据
    public void loadActs(final int mode) {

        // Sends the token, category, cursor and PAGE_SIZE. Successful results are cast to
        // RespActList and passed with mode to handleActs. A failure stops the pull indicator and
        // updates the hint without touching the list.
        Disposable subscribe = ApiClient.getInstance().getActList(AppSession.getInstance().getToken(), 1, "869999", category, readPointer, lastId, PAGE_SIZE)
                .compose(RxSchedulers.applySchedulers()).compose(RxSchedulers.handleResponse())
                .subscribeWith(new ApiSubscriber(null){

                    @Override
                    public void onNext(Object o) {
                        handleResponse((RespActList) o);
                    }

                    @Override
                    public void onFailure(ExceptionHandle.ResponeThrowable responeThrowable) {
                        listView.onRefreshComplete();
                        updateEmptyState();
                    }

                    public void handleResponse(final RespActList response) {
                        final CommunityActs acts = response.getData();
                        handleActs(acts, mode);

                    }

                });
        subscriptions.add(subscribe);
    }


    private View footerView;

    /**
     * Lazily builds one footer view, reused until removeFooterView7 clears it.
     */
    private View getFooterView() {
        if (footerView == null) {
            footerView = HintView.createFooterView(getContext());
        }
        return footerView;
    }

    private void removeFooterView7() {
        if (footerView != null) {
            // Nulling the field lets the next end-of-list create a new footer, and lets
            // updateEmptyState restore both pull modes.
            listView.getRefreshableView().removeFooterView(footerView);
            footerView = null;
        }
    }

    private void handleActs(CommunityActs acts, int mode) {
        // The cursor is updated first, so each page moves paging forward.
        if (acts == null || !(acts instanceof CommunityActs)) {
            return;
        }
        CommunityReadpos readpos = acts.getReadpos();
        if (readpos != null) {
            readPointer = readpos.getPointer();
            lastId = readpos.getId();
        }

        // The share data is set only from the first response that carries it.
        if (acts.getShare() != null && shareManager.getShare() == null) {
            shareManager.setShare(getContext(), acts.getShare());
        }
        ArrayList <CommunityAct> list = acts.getActivityList();
        // A missing list counts as empty: a refresh then clears the screen and shows the hint, and
        // a load-more is treated as no more data.
        if (list == null) {
            list = new ArrayList <CommunityAct>();
        }
        // Example: a refresh returning 15 items replaces whatever was shown with those 15, drops
        // any end-of-list footer and scrolls back to the top.
        if (mode == MODE_REFRESH) {
            activities.clear();
            activities.addAll(list);
            refreshAdapter(pendingScrollPosition);
            removeFooterView7();
            updateEmptyState();
            listView.onRefreshComplete();
            if (listView.getRefreshableView() != null) {
                listView.getRefreshableView().setSelection(0);
            }

        } else if (mode == MODE_LOAD_MORE) {

            activities.addAll(list);
            // Example: with 15 items shown, a page of 5 makes 20 and notifies the adapter, while
            // an empty page leaves 15 and adds the no-more footer.
            boolean isNotMore = list.size() > 0 ? false : true;

            listView.onRefreshComplete();
            if (isNotMore) {
                FooterHelper.onNoMoreData(listView);
                listView.getRefreshableView().addFooterView(getFooterView());
            } else if (list.size() > 0) {
                refreshAdapter(pendingScrollPosition);
            }

        }

    }


    /**
     * Shows the no-content hint when the list is empty. Otherwise it hides the hint and turns both
     * pull modes back on unless the no-more footer is present. Exceptions, for example before
     * hintView exists, are printed and swallowed.
     */
    public void updateEmptyState() {
        //更新hintview的状态
        try {
            if (activities.size() <= 0) {
                hintView.showHint(R.drawable.hint_noconetent, R.string.hint_no_content);
            } else {
                hintView.hide();
                if (footerView == null) {
                    listView.setMode(PullToRefreshBase.Mode.BOTH);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the adapter if it is missing, notifies it of list changes, and resets
     * pendingScrollPosition to 0.
     */
    private void refreshAdapter(int selection) {
        if (adapter == null) {
            adapter = new ActivityListAdapter(getContext(), activities);
            listView.setAdapter(adapter);
        }
        adapter.notifyDataSetChanged();
        pendingScrollPosition = 0;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides divider lines next to header and footer rows, and is reapplied on each resume.
        listView.getRefreshableView().setHeaderDividersEnabled(false);
        listView.getRefreshableView().setFooterDividersEnabled(false);

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Pending requests are disposed first. The share helper is then released and nulled, so a
        // later call does not release it again.
        subscriptions.clear();
        if (shareManager != null) {
            shareManager.release();
            shareManager = null;
        }
        super.onDestroyView();
    }
}
