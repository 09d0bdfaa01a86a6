/*
 * Shows one category of community activities at a time: categories are fetched first, and the one
 * whose id matches the incoming extra (or else the first) is chosen and its activities are
 * requested. Pull-down calls refreshFirstPage, which resets the read position and replaces the
 * list; pull-up calls loadNextPage, which keeps the read position from the previous response and
 * appends to the list. The shared loadMode field tells applyActivities whether to replace or
 * append, so it must be set before loadActivities runs. Horizontal flings on the list switch
 * category, and the share button uses the share data of the latest response.
 */
package com.quavivio.app.all.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quavivio.app.all.AppSession;
import com.quavivio.app.all.R;
import com.quavivio.app.all.bean.ActCategory;
import com.quavivio.app.all.bean.CommunityAct;
import com.quavivio.app.all.bean.CommunityActs;
import com.quavivio.app.all.bean.CommunityReadpos;
import com.quavivio.app.all.bean.CommunityShare;
import com.quavivio.app.all.share.UmengShareUtils;
import com.quavivio.app.all.widget.HScrollAndDropDownView;
import com.quavivio.app.framework.util.PrefsUtil;
import com.quavivio.app.newbusiness.data.ApiClient;
import com.quavivio.app.newbusiness.data.ApiSubscriber;
import com.quavivio.app.newbusiness.data.ExceptionHandle;
import com.quavivio.app.newbusiness.data.RxSchedulers;
import com.quavivio.app.newbusiness.model.response.RespActCategory;
import com.quavivio.app.newbusiness.model.response.RespActList;
import com.quavivio.app.newbusiness.ui.base.BaseActivityY;
import com.quavivio.app.newbusiness.ui.community.ActivityListAdapter;
import com.quavivio.app.util.BitmapUtils;
import com.quavivio.app.util.FooterHelper;
import com.quavivio.app.util.HintView;
import com.quavivio.app.util.ListViewStyles;
import com.quavivio.app.util.ShareHelper;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

/**
 * @Description: 社区-活动列表
 */

public class CommActListActivity extends BaseActivityY implements
        GestureDetector.OnGestureListener, View.OnClickListener {

    private PullToRefreshListView actListView = null;
    private ActivityListAdapter adapter = null;
    private View footerView;
    protected HintView hintView;

    /**
     * The two values loadMode can hold; applyActivities compares loadMode against them to choose
     * between replacing and appending.
     */
    private final int refreshMode = 0;
    private final int loadMoreMode = 1;
    private int loadMode = refreshMode;

    /**
     * The adapter holds this same list instance, so it is changed in place with clear and addAll
     * and the adapter is then notified; reassigning it would detach the adapter from the data.
     */
    private ArrayList<CommunityAct> activities = new ArrayList<>();
    private int selectedIndex = -1;

    /**
     * Read position taken from the readpos of the latest response and sent with the next request;
     * resetPaging sets both back to 0 and "0" so a refresh starts from the top.
     */
    private double readPointer = 0;
    private String readPosId = "0";

    private final int pageSize = 15;
    private final int firstPage = 1;
    private final int secondPage = 2;
    private int page = firstPage;

    private ActCategory currentCategory = null; // 当前选中的活动分类
    private int categoryId = -1;//判断是否需要加载特定的栏目id
    private HScrollAndDropDownView categoryView;

    private CommunityActs communityActs;
    private ImageView shareButton;
    private ShareHelper shareHelper = null;

    /**
     * Built with this activity as its listener; of the gesture callbacks below, only onFling acts.
     */
    private GestureDetector gestureDetector = new GestureDetector(this);
    /**
     * Time of the last handled fling; a fling within 500 ms of it is ignored so one swipe switches
     * category only once.
     */
    private long lastFlingTime = 0;

    private int scrollPosition = 0;

    private boolean startedFromBoot = false;

    /**
     * Intent extra key for the id of the category to preselect when categories arrive.
     */
    public static final String EMPTY_EXTRA = "cat_id";

    // 点击分类后,重新加载该分类的活动
    private HScrollAndDropDownView.CategoryClickListener categoryClickListener = new HScrollAndDropDownView.CategoryClickListener() {
        @Override
        public void onClick(ActCategory actCategory) {
            if (actCategory != null) {
                // The progress shown here is dismissed by applyActivities on success or by
                // showLoadError on failure.
                showProgress(getString(R.string.loading));
                currentCategory = actCategory;
                refreshFirstPage();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comm_act_main);
        initViews();
        shareHelper = new ShareHelper();
        if (getIntent() != null) {
            // Without the extra categoryId stays -1, and applyCategories then falls back to the
            // first category unless one has id -1.
            categoryId = getIntent().getIntExtra(EMPTY_EXTRA, -1);
            startedFromBoot = getIntent().getBooleanExtra("IS_STARTED_FROM_BOOT", false);
        }
        // The first activity request is made only after categories arrive, because loadActivities
        // does nothing while currentCategory is null.
        loadCategories();
    }

    @Override
    protected void onDestroy() {
        if (shareHelper != null) {
            // Released and nulled so the helper is not used after the activity is destroyed.
            shareHelper.release();
            shareHelper = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        actListView.getRefreshableView().setHeaderDividersEnabled(false);
        actListView.getRefreshableView().setFooterDividersEnabled(false);
    }


    private void initViews() {
        actListView = (PullToRefreshListView) findViewById(R.id.actListListView);
        findViewById(R.id.actionbar_left).setOnClickListener(this);
        TextView tv = (TextView) findViewById(R.id.actionbar_title);
        tv.setText(R.string.activity);
        shareButton = (ImageView) findViewById(R.id.actionbar_right);
        shareButton.setOnClickListener(this);
        shareButton.setImageResource(R.drawable.actionbar_share);

        setupListeners();
        // The adapter is created over the activities field, which later loads fill.
        adapter = new ActivityListAdapter(getBaseContext(), activities);
        actListView.setAdapter(adapter);
        hintView = new HintView(this, actListView.getRefreshableView());
        categoryView = (HScrollAndDropDownView) findViewById(R.id.hscrollAndDropDownLayout);
        // Brought to front so the category drop-down draws above the list.
        categoryView.bringToFront();
        categoryView.setMyItemClickListener(categoryClickListener);

        actListView.getRefreshableView().setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The detector's result is returned, so an event counts as consumed only when a
                // callback reports it handled; onDown returns false, so presses still reach the
                // list for scrolling and item clicks.
                return gestureDetector.onTouchEvent(event);
            }
        });

    }


    private void setupListeners() {
        // BOTH enables pull-down and pull-up; cancelToast sets it again after a refresh when no
        // no-more-data footer is shown.
        actListView.setMode(PullToRefreshBase.Mode.BOTH);
        ListViewStyles.applyStyle(actListView);
        // 设置下拉刷新监听器
        actListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                refreshFirstPage();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadNextPage();
            }
        });
        actListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Position 0 is the pull-to-refresh header, so position 1 maps to activities index
                // 0; the bounds check also drops taps on the header and on the footer.
                int realPosition = position - 1; //减1，去除header view
                if (realPosition >= 0 && realPosition < activities.size() && activities.get(realPosition) != null) {
                    Intent intent = new Intent(CommActListActivity.this, CommActDetailActivity.class);
                    intent.putExtra("activityId", activities.get(realPosition).getId());
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Sets replace mode and resets paging before requesting, so the response replaces the list
     * from the top.
     */
    private void refreshFirstPage() {
        loadMode = refreshMode;
        resetPaging();
        loadActivities(page, pageSize);
    }

    /**
     * Keeps readPointer and readPosId from the last response, so the request continues after what
     * is already shown.
     */
    private void loadNextPage() {
        loadMode = loadMoreMode;
        loadActivities(page, pageSize);
    }

    @Override
    public void finish() {
        // Reads the stored preference; when it is set, TabActionActivity is brought forward with
        // CLEAR_TOP before this activity closes.
        boolean isFromBoot = PrefsUtil.getBoolean("IS_STARTED_FROM_BOOT", false);
        if (isFromBoot) {
            Intent intent = new Intent();
            intent.setClass(this, TabActionActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        super.finish();
    }

    /**
     * Creates the footer lazily and reuses it until removeFooterView2 clears it.
     */
    private View getFooterView() {
        if (footerView == null) {
            footerView = HintView.createFooterView(this);
        }
        return footerView;
    }

    private void removeFooterView2() {
        if (footerView != null) {
            // After removal the field is nulled, so getFooterView makes a fresh view and
            // cancelToast treats the list as having no footer.
            actListView.getRefreshableView().removeFooterView(footerView);
            footerView = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionbar_left:
                finish();
                break;
            case R.id.actionbar_right:
                shareActivity();
                break;
        }
    }

    /**
     * Shares the share data of the latest response; when there is no response, no share data, or
     * the share call returns false, a share_failed toast is shown.
     */
    private void shareActivity() {
        boolean result = false;
        if (communityActs != null) {
            CommunityShare share = communityActs.getShare();
            if (share != null) {
                Bitmap shareIcon = shareHelper.getBitmap();
                if (shareIcon == null) {
                    // Falls back to the default bitmap when the helper has not yet loaded an icon.
                    shareIcon = BitmapUtils.getDefaultBitmap(this);
                }
                result = UmengShareUtils.share(CommActListActivity.this, share, shareIcon);
            } else {
                Toast.makeText(CommActListActivity.this, R.string.share_failed, Toast.LENGTH_SHORT).show();
            }
        }

        if (!result) {
            Toast.makeText(CommActListActivity.this, R.string.share_failed, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showLoadError(String msg) {
        dismissProgress();
        actListView.onRefreshComplete();
        // With nothing shown yet, the full no-network hint replaces the list; otherwise existing
        // items stay and only a toast with the message appears.
        if (adapter == null || adapter.getCount() == 0) {
            hintView.showHint(R.drawable.icon_hint_no_net, R.string.hint_no_net);
        } else {
            Toast.makeText(CommActListActivity.this, msg, Toast.LENGTH_SHORT).show();
        }
    }

    private void loadCategories() {
        // Requests categories with an empty argument; the response reaches applyCategories through
        // onNext, and a failure only shows the error message.
        addDisposable(ApiClient.getInstance().getActCategories("").compose(RxSchedulers.applySchedulers())
                .compose(RxSchedulers.handleResponse())
                .subscribeWith(new ApiSubscriber(null) {
                    @Override
                    public void onNext(Object o) {
                        RespActCategory p = (RespActCategory) o;
                        onCategories(p);
                    }

                    public void onCategories(RespActCategory pp) {
                        applyCategories(pp);
                    }

                    @Override
                    public void onFailure(ExceptionHandle.ResponeThrowable responeThrowable) {

                        showMessage(responeThrowable.getErrCodeMessage());
                    }
                }));

    }

    /**
     * Chooses the category whose id equals categoryId and refreshes it. For example, with
     * categoryId 7 and category ids [3, 7, 9], index 1 is chosen, one refresh is requested, and
     * the drop-down is told to highlight index 1; with no match, index 0 is used.
     */
    private void applyCategories(RespActCategory pp) {

        if (pp != null) {
            ArrayList<ActCategory> actCategories = pp.getData().getCategories();
            if (actCategories != null && actCategories.size() > 0) {
                int firstId = -1;
                for (int i = 0; i < actCategories.size(); ++i) {
                    if (actCategories.get(i) != null && actCategories.get(i).getId() == categoryId) {
                        firstId = i;
                        currentCategory = actCategories.get(i);
                        refreshFirstPage();
                        // Stops at the first match so only one refresh request is made.
                        break;
                    }
                }
                if (firstId < 0) {
                    firstId = 0;
                    currentCategory = actCategories.get(0);
                    refreshFirstPage();
                }
                categoryView.setCategoryData(actCategories, firstId);
            } else {
                // With no categories, no list request is made; cancelToast shows the no-content
                // hint when the list is empty.
                cancelToast();
            }
        }
    }


    private void applyActivities(CommunityActs data) {
        // The response is stored even when null, so shareActivity always uses the latest response.
        dismissProgress();
        communityActs = data;
        if (data != null && data instanceof CommunityActs) {
            CommunityReadpos readpos = data.getReadpos();
            // When readpos is absent, the previous read position is kept for the next request.
            if (readpos != null) {
                readPointer = readpos.getPointer();
                readPosId = readpos.getId();
            }
            if (data.getShare() != null) {
                shareButton.setVisibility(View.VISIBLE);
            } else {
                shareButton.setVisibility(View.GONE);
            }

            // The share icon is loaded only once; later responses reuse the bitmap already held by
            // the helper.
            if (data.getShare() != null && shareHelper.getBitmap() == null) {
                shareHelper.loadBitmap(CommActListActivity.this, data.getShare());

            }
            // 获取信息列表,更新UI
            ArrayList<CommunityAct> list = data.getActivityList();
            // A missing list is treated as empty, so the code below needs no null checks.
            if (list == null) {
                list = new ArrayList<CommunityAct>();
            }

            // Refresh: the list is replaced, any no-more-data footer is removed, the hint is
            // updated and the list scrolls to the top.
            if (refreshMode == loadMode) {
                activities.clear();
                activities.addAll(list);

                refreshAdapter(0);
                removeFooterView2();

                cancelToast();
                actListView.onRefreshComplete();
                if (actListView.getRefreshableView() != null) {
                    actListView.getRefreshableView().setSelection(0);
                }

            } else if (loadMoreMode == loadMode) {
                // Load more: the page is appended to the existing items.
                activities.addAll(list);

                boolean hasContent;
                // Despite its name, hasContent is true when the page came back empty. For example,
                // an empty page adds the no-more-data footer, while a page of 15 items notifies
                // the adapter instead.
                hasContent = !(list.size() > 0);
                actListView.onRefreshComplete();
                if (hasContent) {
                    FooterHelper.onNoMoreData(actListView);
                    actListView.getRefreshableView().addFooterView(getFooterView());
                } else if (list.size() > 0) {
                    refreshAdapter(scrollPosition);
                }

            }

        }
    }

    /**
     * With items present, hides the hint and re-enables both pull directions unless a no-more-data
     * footer is showing; with no items, shows the no-content hint. Exceptions are only printed so
     * a hint problem does not break the load flow.
     */
    public void cancelToast() {
        try {
            if (activities.size() > 0) {
                hintView.hide();
                if (footerView == null) {
                    actListView.setMode(PullToRefreshBase.Mode.BOTH);
                }
            } else {
                hintView.showHint(R.drawable.hint_noconetent, R.string.hint_no_content);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used by refreshFirstPage to start over from the first page and the zero read position.
     */
    public void resetPaging() {
        loadMode = refreshMode;
        page = firstPage;
        readPointer = 0;
        readPosId = "0";
    }

    /**
     * Does nothing while no category is selected. The request sends the session token, the
     * category id, the current read position and the count 15, and its response goes to
     * applyActivities or, on failure, to showLoadError.
     */
    public void loadActivities(int page, int pageSize) {
        if (currentCategory != null) {
            int cateId = currentCategory.getId();

            addDisposable(ApiClient.getInstance().getActList(AppSession.getInstance().getToken(), 1, "", cateId, readPointer, readPosId, 15L)
                    .compose(RxSchedulers.applySchedulers())
                    .compose(RxSchedulers.handleResponse())
                    .subscribeWith(new ApiSubscriber(null) {
                        @Override
                        public void onNext(Object o) {
                            RespActList p = (RespActList) o;
                            onList(p);
                        }

                        public void onList(RespActList pp) {
                            applyActivities(pp.getData());
                        }

                        @Override
                        public void onFailure(ExceptionHandle.ResponeThrowable responeThrowable) {
                            showLoadError(responeThrowable.getErrCodeMessage());
                        }
                    }));
        }
    }

    /**
     * Creates the adapter only if it is missing; otherwise notifies the existing adapter and
     * resets scrollPosition to 0.
     */
    private void refreshAdapter(int selection) {
        if (adapter == null) {
            adapter = new ActivityListAdapter(getBaseContext(), activities);
            actListView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
            scrollPosition = 0;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back first collapses an open category drop-down, and only when nothing was collapsed
            // does it reach the default handling.
            if (categoryView.collapseDropDown()) return true;
            return super.onKeyDown(keyCode, event);
        }

        return super.onKeyDown(keyCode, event);
    }


    @Override
    public boolean onDown(MotionEvent e) {
        // Returning false leaves the press to the list.
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // A horizontal travel over 400 pixels counts as a swipe. For example, a gesture from x 600
        // to x 150 travels 450 pixels right to left and calls switchCategory(true), while the
        // reverse calls switchCategory(false).
        if (e1 != null && e2 != null && e1.getX() - e2.getX() > 400) {//从右向左滑动（左移）
            if (System.currentTimeMillis() - lastFlingTime > 500) {
                lastFlingTime = System.currentTimeMillis();
                categoryView.switchCategory(true);
            }
        } else if (e1 != null && e2 != null && e1.getX() - e2.getX() < -400) {//从左向右滑动（右移）
            if (System.currentTimeMillis() - lastFlingTime > 500) {
                lastFlingTime = System.currentTimeMillis();
                categoryView.switchCategory(false);
            }
        } else {
            return false;
        }
        // Reports the fling handled whenever the distance passes the threshold, even when the 500
        // ms throttle skipped the switch.
        return true;
    }
}
