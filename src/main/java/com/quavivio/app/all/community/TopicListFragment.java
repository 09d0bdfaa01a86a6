/*
 * Base class for the paged topic-list screens. It owns the pull-to-refresh list, the empty-state
 * hint, the loaded topics, the adapter rows and the paging cursor. Subclasses send requests in
 * loadPage and store the returned token and api code; callback accepts only results matching both.
 * Each accepted page goes to saveCache and then to handleTopics, which updates the cursor,
 * replaces or appends topics, and calls the subclass's onDataLoaded to rebuild rows. A separate ad
 * response rebuilds the rows with the ads first.
 */
package com.quavivio.app.all.community;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.R;
import com.quavivio.app.all.activity.CommunityMyPageActivity;
import com.quavivio.app.all.activity.CommunityPersonalPageActivity;
import com.quavivio.app.all.adapter.TopicListAdapter;
import com.quavivio.app.all.bean.CommunityAddTopic;
import com.quavivio.app.all.bean.CommunityReadpos;
import com.quavivio.app.all.bean.TopicUploadUtil;
import com.quavivio.app.all.service.ActivityService;
import com.quavivio.app.framework.app.Result;
import com.quavivio.app.newbusiness.model.response.CommunityTopic;
import com.quavivio.app.newbusiness.model.response.CommunityTopics;
import com.quavivio.app.util.FooterHelper;
import com.quavivio.app.util.ListViewStyles;
import com.quavivio.app.util.StringUtils;
import com.quavivio.app.util.HintView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class TopicListFragment extends Fragment implements ActivityService.RequestCallback{

    /**
     * These values serve both as loadDirection and as the page argument to loadPage.
     */
    public static final int MODE_PULL_DOWN = 0;
    public static final int MODE_PULL_UP = 1;

    public Context context;

    protected ListView listView;
    public PullToRefreshListView pullRefreshView;
    protected HintView emptyView;
    public TopicListAdapter adapter;
    public ActivityService dataManager;
    /**
     * apiCode and requestToken identify the latest topic request, and adRequestToken the latest ad
     * request; callback matches incoming results against them.
     */
    public int apiCode = -1;
    public int requestToken = -1;
    public int adRequestToken = -1;

    public View rootView;

    private View footerView;

    /**
     * topicList holds loaded topics; items holds the adapter rows that subclasses build from it,
     * possibly with a leading non-topic row.
     */
    public ArrayList<CommunityTopic> topicList = new ArrayList<>();

    /** The Constant PAGE_SIZE. */
    public final int pageSize = 15;
    public int pageNo = 0;
    public HashMap<String, String> statsData = new HashMap<>();

    public ArrayList<Object> items = new ArrayList<>();

    /**
     * Direction of the request in flight: pull-down replaces topics, pull-up appends them.
     */
    public int loadDirection = MODE_PULL_DOWN;

    /**
     * Paging cursor, copied from each response's readpos and sent with the next request;
     * resetPaging returns it to first-page values.
     */
    public double pointer = 0;
    public String readCursorId = "0";
    public long queryTime = 0;

    public String cursorType = "";
    public int tabType = 1;

    public boolean resultPending = true;
    boolean hasMore = true;
    private PullToRefreshBase.Mode refreshMode = PullToRefreshBase.Mode.BOTH;
 

    boolean inited = false;

    /**
     * Tapping the no-content hint reloads the first page.
     */
    View.OnClickListener emptyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            reload();
        }
    };

    public void setTabType(int type) {
        tabType = type;
    }

    public int getTabType() {
        return tabType;
    }

    public void resetPaging() {
        loadDirection = MODE_PULL_DOWN;
        pointer = 0;
        readCursorId = "0";
        cursorType = "";
        pageNo = 0;
        queryTime = 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for cache access and for opening topics; cleared in onDestroy.
        context = getActivity();

        dataManager = ActivityService.getInstance(getActivity());
        // Registers for service results; removeCallback in onDestroy undoes this.
        dataManager.addCallback(this);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        context = null;
        if (dataManager != null) {
            dataManager.removeCallback(this);
        }
        if (adapter != null) {
            adapter.release();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.community_list_layout, null);
        initListView(rootView);

        // Square and Recommend fragments start loading here only on tab 0; other fragment types
        // always load on view creation.
        if (this instanceof SquareFragment || this instanceof RecommendFragment) {
            if (tabType == 0) {
                loadInitial();
            }
        } else {
            loadInitial();
        }
        return rootView;
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Set the mode of pull-to-refresh that this view will use.
     *
     * @param refreshMode - Mode to set the View to.
     */
    public void setRefreshMode(PullToRefreshBase.Mode refreshMode) {
        this.refreshMode = refreshMode;
    }

    private void initListView(View rootView) {
        pullRefreshView = (PullToRefreshListView) rootView.findViewById(R.id.id_stickynavlayout_innerscrollview);
        // refreshMode is applied here once and reapplied only by showEmptyHint, so setRefreshMode
        // must be called before the view is created to take effect immediately.
        pullRefreshView.setMode(refreshMode);
        ListViewStyles.applyStyle(pullRefreshView);

        pullRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down resets the cursor through reload; pull-up keeps it, so the request
                // continues from the last response.
                loadDirection = MODE_PULL_DOWN;
                reload();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadDirection = MODE_PULL_UP;
                loadPage(MODE_PULL_UP);
            }
        });

        pullRefreshView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The offset by one accounts for the pull-to-refresh header row that precedes
                    // the adapter's items.
                    Object obj = adapter.getItem(position - 1);
                    if (obj != null && obj instanceof CommunityTopic) {
                        CommunityTopic mTopic = (CommunityTopic) obj;
                        if (mTopic != null) {
                            // Topics whose mark has a nonzero sp value open through the
                            // marked-topic path.
                            if (mTopic.getMark()!=null && mTopic.getMark().getSp() != 0) {
                                StringUtils.openMarkedTopic(context,mTopic);
								
                            } else {
                                StringUtils.openTopic(context,mTopic,false);
                            }
                        }
                    }
                }catch (Exception ex){

                }
            }
        });

        listView = pullRefreshView.getRefreshableView();
        emptyView = new HintView(getActivity(), this.listView);
    }

    @Override
    public void onResume() {
        super.onResume();
        listView.setHeaderDividersEnabled(false);//取消顶部的分割线
        listView.setFooterDividersEnabled(false);//取消底部的分割线
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void setAdapter(BaseAdapter adapter) {
        pullRefreshView.setAdapter(adapter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    @Override
    public void callback(int token, Result result) {
        try {

            if (emptyView != null) {
                // The hint is hidden when it shows the no-network state (type 10000, set below) or
                // when topics exist, so any later response clears a stale network error.
                if (10000 == emptyView.getCurrentType() || topicList.size() > 0) {
                    emptyView.hide();
                }
            }

            // This check runs before the token check, so a network error from any request, the ad
            // request included, shows the hint or the toast.
            if (-10 == result.statusCode) {
                // 网络错误
                if (adapter.getCount() == 0) {
                    // 如果列表为空，则显示网络错误界面
                    emptyView.showHint(R.drawable.icon_hint_no_net, R.string.hint_no_net, new int[]{
                            10000});
                } else {
                    // 如果列表有数据，暂时不显示网络错误界面，用Toast提示网络错误
                    Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_SHORT).show();
                }
                return;
            }

            // A result that doesn't match the current topic request is handled only if it is the
            // tab 0 ad response; anything else is dropped.
            if (requestToken != token || result.apiCode != apiCode) {
                if (getTabType() == 0 && adRequestToken == token) {
                    if (result != null && result.success && result.mResult != null) {
                        if (result.mResult instanceof List) {
                            // The ads are stored globally for later onCreate calls, and the rows
                            // are rebuilt as [adList] followed by topics; an empty ad list leaves
                            // no ad row.
                            ArrayList advers = (ArrayList) result.mResult;
                            if (advers != null) {
                                AllOnlineApp.advers = advers;
                                items.clear();
                                if (advers.size() > 0) {
                                    items.add(result.mResult);
                                }
                                items.addAll(topicList);
                                adapter.notifyDataSetChanged();
                                if (loadDirection == MODE_PULL_DOWN) {
                                    showEmptyHint();
                                }
                            }
                        }
                    }
                }
                return;
            }

            // The refresh indicator is stopped before the success check, so failures stop it too.
            pullRefreshView.onRefreshComplete();

            // A failed pull-down still updates the empty hint, so an empty list shows it. errcode
            // 3038 on the recommend tab also shows the location-permission toast.
            if (result == null || !result.success || result.mResult == null) {
                if (loadDirection == MODE_PULL_DOWN) {
                    showEmptyHint();
                }


                if(result!=null && result.errcode == 3038 && this instanceof RecommendFragment) {
                    Toast.makeText(getActivity(),R.string.get_local_topic_no_location_permission,Toast.LENGTH_SHORT).show();
                }

                return;
            }

            if (result.mResult instanceof CommunityTopics) {
                CommunityTopics topicsData = (CommunityTopics) result.mResult;
                // Each accepted page is offered to saveCache before being merged; subclasses
                // decide whether to keep it.
                saveCache(topicsData);
                handleTopics(topicsData);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Only the current topic request stops the refresh here and notifies PersonalFragment;
            // ad responses don't.
            if (requestToken == token) {
                if (this instanceof PersonalFragment) {
                    ((PersonalFragment) this).notifyRefreshCompleted();
                }
                pullRefreshView.onRefreshComplete();
            }
        }
    }

    public void loadInitial() {
        // PersonalFragment loads directly without the refresh animation; other fragments start the
        // list's auto-refresh.
        if (this instanceof PersonalFragment) {
            loadPage(MODE_PULL_DOWN);
        } else {
            ListViewStyles.autoRefresh(pullRefreshView);
        }
    }

    /**
     * Starts an animation to manually pull-to-refresh.
     */
    public void startRefresh() {
        // Does nothing before the view exists; otherwise it resets the cursor and then starts the
        // refresh animation.
        if (pullRefreshView != null) {
            resetPaging();
            pullRefreshView.setRefreshing();
        }
    }

    /**
     * 重新加载数据
     */
    public void reload() {
        resetPaging();
        loadPage(MODE_PULL_DOWN);
    }

    public void handleTopics(Object obj) {
        if (obj != null && obj instanceof CommunityTopics) {
            CommunityTopics topics = (CommunityTopics) obj;
            CommunityReadpos readpos = topics.getReadpos();
            // The next request continues from this readpos. pageNo is one past the server's page:
            // readpos pageno 0 means the next request sends 1. A null readpos throws, and callback
            // catches it.
            pointer = readpos.getPointer();
            readCursorId = readpos.getId();
            cursorType = readpos.getType();//节点方式
            pageNo = readpos.getPageno() + 1;
            queryTime = readpos.getQuerytime();

            ArrayList<CommunityTopic> dataList = topics.getTopics();
            if (dataList == null) {
                dataList = new ArrayList<>();
            }

            // Pull-down replaces the topics, merges pending uploads, rebuilds the rows, drops any
            // no-more footer and updates the hint.
            if (loadDirection == MODE_PULL_DOWN) {
                topicList.clear();
                topicList.addAll(dataList);

                mergeUploadingTopics();

                // 新的第一页
                onDataLoaded(topicList);
                removeFooterView();

                showEmptyHint();
            } else if (loadDirection == MODE_PULL_UP) {
                topicList.addAll(dataList);
                onDataLoaded(topicList);

                // 第2页以后
                if (dataList.size() <= 0) {
                    // 没有更多数据
                    FooterHelper.onNoMoreData(pullRefreshView);
                    listView.addFooterView(getFooterView());
                }
            }


        }
    }

    public void showEmptyHint() {
        try {
            if (emptyView != null) {
                // With no topics, personal pages show a per-activity hint; other screens show a
                // clickable hint that reloads.
                if (topicList.size() <= 0) {
                    if (this instanceof PersonalFragment && getActivity() instanceof CommunityMyPageActivity) {
                        emptyView.showHint(R.drawable.icon_hint_no_topic, R.string.hint_no_mytopic);
                    } else if (this instanceof PersonalFragment && getActivity() instanceof CommunityPersonalPageActivity) {
                        emptyView.showHint(R.drawable.icon_hint_no_topic, R.string.hint_no_usertopic);
                    } else {
                        emptyView.show(R.drawable.hint_noconetent, R.string.hint_no_content, emptyClickListener);
                        // When both directions are enabled, pull-up is dropped, so an empty list
                        // can only be pulled down.
                        if (this.pullRefreshView.getMode() == PullToRefreshBase.Mode.BOTH) {
                            this.pullRefreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        }

                    }
                } else {
                    emptyView.hide();
                    // While a no-more footer is attached the mode is left as it is; otherwise the
                    // configured mode is restored.
                    if (footerView == null) {
                        this.pullRefreshView.setMode(refreshMode);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Created lazily and reused until removeFooterView clears it.
     */
    protected View getFooterView(){
        if(footerView==null){
            footerView = HintView.createFooterView(context);
        }
        return footerView;
    }

    protected void removeFooterView(){
        if(footerView!=null){
            listView.removeFooterView(footerView);
            footerView = null;
        }
    }

    /**
     * Restores the cursor from the cached readpos (cursorType excepted), appends the cached topics
     * and merges pending uploads. Because it appends, callers clear topicList first, as
     * resetAndLoad does. A null result leaves state unchanged, and exceptions are printed.
     */
    public void loadCache(String cacheFileName) {
        try {
            CommunityTopics topics = (CommunityTopics) StringUtils.readObject(context, cacheFileName);
            if (topics != null) {
                CommunityReadpos readpos = topics.getReadpos();
                readCursorId = readpos.getId();
                pointer = readpos.getPointer();
                pageNo = readpos.getPageno() + 1;
                queryTime = readpos.getQuerytime();

                if (topics.getTopics() != null) {
                    topicList.addAll(topics.getTopics());
                }

                mergeUploadingTopics();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    protected void mergeUploadingTopics(){
        // Tab 0 only. Each pending upload by the current user for the current query city is
        // inserted at one index computed before the loop, so later uploads land ahead of earlier
        // ones: A then B at index 0 gives [B, A, ...]. A null uid merges nothing.
        if (getTabType() == 0) {
            // 合并正在上传中的Topics
            ArrayList<CommunityAddTopic> communityAddTopics = TopicUploadUtil.getInstance().getTopics();
            if (communityAddTopics != null && communityAddTopics.size() > 0) {
                int inertIndex = StringUtils.getInsertIndex(topicList);
                String cityCode = AllOnlineApp.getCommunityUser().getQuerycity();
                for (int i = 0; i < communityAddTopics.size(); i++) {
                    CommunityAddTopic communityAddTopic = communityAddTopics.get(i);
                    if (AllOnlineApp.getCommunityUser().getUid() != null && AllOnlineApp.getCommunityUser().getUid().equals(communityAddTopic.getUser().getUid())
                            && cityCode.equals(communityAddTopic.getCitycode())) {
                        topicList.add(inertIndex,communityAddTopic.getTopic());
                    }
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The order matters: clear both lists, reload the cache into topicList, build rows from data,
     * then bind a new adapter over them.
     */
    public void resetAndLoad(Object data) {
        items.clear();
        topicList.clear();
        loadCache(null);
        onDataLoaded(data);
        rebuildAdapter();
    }

    public abstract void rebuildAdapter();

    /**
     * loadPage sends a request and stores its token and api code; saveCache persists a page;
     * onDataLoaded rebuilds items from topicList.
     */
    public abstract void loadPage(int page);
    public abstract void saveCache(Object obj);
    public abstract void onDataLoaded(Object data);
}
