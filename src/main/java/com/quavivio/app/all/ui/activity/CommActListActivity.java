/*
 * Shows community activities for one category in a pull-to-refresh list. onCreate builds the
 * views, reads the category id from the intent, then requests the category list. handleCategories
 * picks the matching category, or the first one, and calls reloadFirstPage; its response goes
 * through handleActs into the shared activities list that the adapter displays. loadMode, pointer
 * and readposId carry state from a request to its response: reset mode replaces the list and
 * load-more mode appends to it. Horizontal flings on the list switch the category strip, and
 * finishing may route to login when a stored flag is set.
 */
package com.quavivio.app.all.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.quavivio.app.all.AppSession;
import com.quavivio.app.all.R;
import com.quavivio.app.all.data.ActApiClient;
import com.quavivio.app.all.data.RxSchedulers;
import com.quavivio.app.all.manager.LoginManager;
import com.quavivio.app.all.model.bean.ActCategory;
import com.quavivio.app.all.model.bean.CommunityAct;
import com.quavivio.app.all.model.bean.CommunityActs;
import com.quavivio.app.all.model.bean.CommunityReadpos;
import com.quavivio.app.all.model.bean.CommunityShare;
import com.quavivio.app.all.model.response.RespActCategory;
import com.quavivio.app.all.share.UmengShareUtils;
import com.quavivio.app.all.ui.base.BaseActivity;
import com.quavivio.app.all.ui.login.LoginActivity;
import com.quavivio.app.all.util.DefaultShareBitmap;
import com.quavivio.app.all.util.ListEmptyHelper;
import com.quavivio.app.all.util.ListFooterHelper;
import com.quavivio.app.all.util.ListStyler;
import com.quavivio.app.all.util.ShareImageHolder;
import com.quavivio.app.all.widget.HScrollAndDropDownView;
import com.quavivio.app.all.widget.MyActionbar;
import com.quavivio.app.framework.util.AccountUtil;
import com.quavivio.app.framework.util.PrefsUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

public class CommActListActivity extends BaseActivity implements GestureDetector.OnGestureListener {

	/* 标题栏 */
	private ImageView shareButton;
	/* 列表 */
	private PullToRefreshListView listView = null;
	/* 适配器 */
	private CommActAdapter adapter = null;
	/* 列表底部脚 */
	private View footerView;
	/**
	 * loadMode takes one of these two values, and handleActs reads it to decide between replacing
	 * and appending the list.
	 */
	private final int MODE_RESET = 0;
	private final int MODE_LOAD_MORE = 1;
	// 0 resets; 1 load more;
	private int loadMode = MODE_RESET;
	/* 页面展现数据的源 */
	private CommunityActs communityActs;
	/**
	 * The adapter is built on this same list object, so changes made here only appear after
	 * notifyDataSetChanged.
	 */
	ArrayList<CommunityAct> activities = new ArrayList<CommunityAct>();
	private int lastIndex = -1;
	/* 上次读取的位置 */
	private double pointer = 0;
	/**
	 * Together with pointer, this is the read position the server returned last. Both are sent
	 * with the next acts request, and resetPaging sets them back to 0 and "0".
	 */
	private String readposId = "0";
	/* 每页显示条数 */
	private final int PAGE_SIZE = 15;
	private final int STATE_ONE = 1;
	private final int STATE_TWO = 2;
	public static final String CAT_ID = "cat_id";
	protected ListEmptyHelper listHelper;
	/* 已展示第几页 */
	private int page = 1;
	private HScrollAndDropDownView categoryView;
	ActCategory selectedCategory = null;
	// 标签id
	private int catId = -1;
	/**
	 * Touches on the list are fed to this detector. Only onFling acts on them; the other callbacks
	 * return false or do nothing.
	 */
	GestureDetector gestureDetector = new GestureDetector(this);
	/**
	 * Time of the last category switch by fling. Further flings within 500 ms are ignored.
	 */
	private long lastFlingTime = 0;
	// 列表滚动的位置
	private int scrollPosition = 0;
	private boolean startedFromBoot = false;

	private ShareImageHolder shareHelper = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comm_act_main);
		
		initViews();
		shareHelper = new ShareImageHolder();
		// Without a matching extra, catId stays -1, and handleCategories then falls back to the
		// first category.
		if (getIntent() != null) {
			catId = getIntent().getIntExtra(CommActListActivity.CAT_ID, -1);
			startedFromBoot = getIntent().getBooleanExtra("IS_STARTED_FROM_BOOT",
					false);
		}
		// Activities are requested only after categories arrive, because requestActs does nothing
		// while selectedCategory is null.
		loadActivities();
	}


	// 获取分类数据
	private void loadActivities() {
		subscribeRx(
				ActApiClient.getInstance()
						.getActCategories(AppSession.getInstance().getAccessToken(), "869998")
						.a(RxSchedulers.ioToMain())
						.a(RxSchedulers.applyErrorHandling())
						.e(new ActCategorySubscriber(this))
		);
	}

	@Override
	protected void onDestroy() {
		if (shareHelper != null) {
			shareHelper.release();
			shareHelper = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		listView.getRefreshableView().setHeaderDividersEnabled(false);
		listView.getRefreshableView().setFooterDividersEnabled(false);
	}

	private void initViews() {
		MyActionbar aActBar = (MyActionbar) findViewById(R.id.myActionbar);
		aActBar.initActionbar(true, R.string.activity, 0, R.drawable.actionbar_share);
        aActBar.setRightImageClickListener(v -> {
            shareActivity();
        });

		listView = (PullToRefreshListView) findViewById(R.id.actListListView);

		initListView();
		adapter = new CommActAdapter(getBaseContext(), activities);
		listView.setAdapter(adapter);
		listHelper = new ListEmptyHelper(this, listView.getRefreshableView());

		categoryView = (HScrollAndDropDownView) findViewById(R.id.hscrollAndDropDownLayout);
		categoryView.bringToFront();
		categoryView.setMyItemClickListener(itemSelectListener);

		// Every touch goes to the gesture detector, so horizontal flings can change the category.
		// The listener returns the detector's result, so a recognised fling is consumed here.
		listView.getRefreshableView().setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});

	}

	/* 初始话列表 */
	private void initListView() {
		// BOTH enables pull-down to reload the first page and pull-up to load the next. onRefresh
		// tells them apart by whether the header is showing.
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		ListStyler.applyStyle(listView);
		listView.setOnRefreshListener(new OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getBaseContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				if (listView.isHeaderShown()) {// down refresh
					scrollPosition = 0;
					reloadFirstPage();
				} else {// up load more
					loadNextPage();
				}
			}
		});

		listView.setOnItemClickListener(new OnItemClickListener() {// 点击每个活动查看详细信息
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
						int realPosition = pos;
						// List positions are one higher than indexes in activities, and position 0
						// is not an item. For example, pos 3 opens activities.get(2), while pos 0
						// or any position past the list is ignored.
						if (realPosition < 1 || realPosition > activities.size()) {
							return;
						}
						Intent actiIntent = new Intent(getBaseContext(), ActivityInfoActivity.class);
						actiIntent.putExtra(ActivityInfoActivity.SIGN_UP, activities.get(realPosition - 1).isUser_registered());
						actiIntent.putExtra(ActivityInfoActivity.CATEGORY, activities.get(realPosition - 1).getCategory());
						actiIntent.putExtra(ActivityInfoActivity.ID, activities.get(realPosition - 1).getId() + "");
						startActivity(actiIntent);
					}
				});
	}

	/* 数据初始化 */
	final void reloadFirstPage() {
		loadMode = MODE_RESET;
		// resetPaging clears pointer and readposId, so the request starts from the beginning
		// instead of continuing after the last read position.
		resetPaging();
		requestActs(page, PAGE_SIZE);
	}

	/* 读取下一页数据 */
	final void loadNextPage() {
		loadMode = MODE_LOAD_MORE;
		// Paging is not reset here, so the pointer and readposId stored from the previous response
		// select what comes next.
		requestActs(page, PAGE_SIZE);
	}

	// footer
	private View getFooterView() {
		// The footer is created lazily and reused until removeFooterView2 clears it. A null
		// footerView is also how updateEmptyState knows that no no-more footer is attached.
		if (footerView == null) {
			footerView = ListEmptyHelper.createFooterView(this);
		}
		return footerView;
	}

	private void removeFooterView2() {
		if (footerView != null) {
			listView.getRefreshableView().removeFooterView(footerView);
			footerView = null;
		}
	}

	private void shareActivity() {
		boolean isSucceed = false;
		// Sharing needs share data from the last acts response. The image falls back to a default
		// bitmap when shareHelper has none yet, and any failure ends with the share_failed toast.
		if (communityActs != null) {
			CommunityShare shareBean = communityActs.getShare();
			if (shareBean != null) {
				Bitmap shareBitmap = shareHelper.getBitmap();
				if (shareBitmap == null) {
					shareBitmap = DefaultShareBitmap.create(this);
				}
				isSucceed = UmengShareUtils.share(this, shareBean, shareBitmap);
			} else {
				isSucceed = false;
				Toast.makeText(this, R.string.share_failed, Toast.LENGTH_SHORT).show();
			}
		}
		if (!isSucceed) {
			Toast.makeText(this, R.string.share_failed, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void showError(String error) {
		dismissProgressDialog();
		listView.onRefreshComplete();
		// With nothing on screen, the full no-network hint replaces the list. With items already
		// shown, only a toast appears, so the items stay visible.
		if (adapter == null || adapter.getCount() == 0) {
			listHelper.showHint(R.drawable.icon_hint_no_net, R.string.hint_no_net,
					new int[]{10000});
		} else {
			Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
		}
	}

	private void handleCategories(RespActCategory result) {
		if (result != null) {

			ArrayList<ActCategory> categories = result.getData().getCategories();
			// The first non-null category whose id equals catId becomes selected; with no match,
			// index 0 is chosen. Either way reloadFirstPage runs once and the strip is told which
			// index to highlight. For example, a catId of 7 matching the third entry gives index
			// 2.
			if (categories != null && categories.size() > 0) {
				int deafultIndex = -1;
				for (int i = 0; i < categories.size(); i++) {
					if (categories.get(i) != null) {
						if (categories.get(i).getId() == catId) {
							deafultIndex = i;
							selectedCategory = categories.get(i);
							// 发送第一次获取数据请求
							reloadFirstPage();
							break;
						}
					}
				}
				if (deafultIndex < 0) {
					deafultIndex = 0;
					selectedCategory = categories.get(deafultIndex);
					// 发送第一次获取数据请求
					reloadFirstPage();
				}
				categoryView.setCategoryData(categories, deafultIndex);
			}else{
				updateEmptyState();
			}

		}
	}

	private void handleActs(CommunityActs result) {
		dismissProgressDialog();
		communityActs = result;
		if (communityActs != null && communityActs instanceof CommunityActs) {
			CommunityReadpos readpos = communityActs.getReadpos();
			// The read position from this response is what the next load-more request sends.
			if (readpos != null) {
				pointer = readpos.getPointer();
				readposId = readpos.getId();
			}
			if (shareButton != null) {
				if (communityActs.getShare() != null) {
					shareButton.setVisibility(View.VISIBLE);
				} else {
					shareButton.setVisibility(View.GONE);
				}
			}
			// The share image is loaded only while shareHelper has no bitmap, so later responses
			// keep the first image.
			if (communityActs.getShare() != null && shareHelper.getBitmap() == null) {
				shareHelper.loadShareImage(this, communityActs.getShare());
			}
			ArrayList<CommunityAct> items = communityActs.getActivityList();
			if (items == null) {
				items = new ArrayList<CommunityAct>();
			}
			// Reset mode replaces the whole list, drops any no-more footer, updates the empty hint
			// and scrolls back to the top.
			if (loadMode == MODE_RESET) {// 初始化点击重新加载或手势向下拉加载
				activities.clear();
				activities.addAll(items);
				refreshAdapter(0);
				removeFooterView2();
				updateEmptyState();
				listView.onRefreshComplete();
				if (listView.getRefreshableView() != null) {
					listView.getRefreshableView().setSelection(0);
				}
			} else if (loadMode == MODE_LOAD_MORE) {// 点击加载更多或手势向上拉加载
				activities.addAll(items);
				// An empty page marks the end. The list shows the no-more state and the footer is
				// attached, and updateEmptyState leaves the pull mode alone while that footer
				// exists.
				boolean noMore = items.size() > 0 ? false : true;
				listView.onRefreshComplete();
				if (noMore) {
					ListFooterHelper.setNoMoreData(listView);
					listView.getRefreshableView().addFooterView(getFooterView());
				} else {// 将listview还原
					if (items.size() > 0) {
						refreshAdapter(scrollPosition);
					}
				}
			}

		}
	}

	/**
	 * Shows the no-content hint when the list is empty. Otherwise it hides the hint and restores
	 * both pull directions, but only while no footer is attached.
	 */
	public void updateEmptyState() {
		try {
			if (activities.size() <= 0) {
				listHelper.showHint(R.drawable.hint_noconetent,
						R.string.hint_no_content);
			} else {
				listHelper.hideHint();
				if (footerView == null) {
					listView.setMode(PullToRefreshBase.Mode.BOTH);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* 更新下一次加载的页号 */
	public void resetPaging() {
		// This also forces reset mode, so calling it before requestActs is enough to get a fresh
		// first page.
		loadMode = MODE_RESET;
		page = 1;
		pointer = 0;
		readposId = "0";
	}

	/**
	 * The request is built from the selected category, pointer and readposId plus fixed values,
	 * with the loading dialog shown first. Nothing is sent while no category is selected.
	 */
	public void requestActs(int stage, int count) {

		if (selectedCategory != null) {
			int categoryId = selectedCategory.getId();

			showLoading(getString(R.string.please_wait));

			subscribeRx(
					ActApiClient.getInstance()
							.getCommunityActs(AppSession.getInstance().getAccessToken(),1, "869998", categoryId, pointer, readposId, 15L)
							.a(RxSchedulers.ioToMain())
							.a(RxSchedulers.applyErrorHandling())
							.e(new ActsSubscriber(this))
			);
		}
	}

	/**
	 * Once the adapter exists, this only notifies it and sets scrollPosition back to 0.
	 */
	private void refreshAdapter(int position) {
		if (adapter == null) {
			adapter = new CommActAdapter(getBaseContext(), activities);
			listView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
			scrollPosition = 0;
		}
	}

	/* 点击分类标签的回调方法 */
	private HScrollAndDropDownView.CategorySelectCallback itemSelectListener = new CategorySelectListener(
			this);

	@Override
	public void finish() {

		// The flag is read from stored preferences, not from the intent extra kept in
		// startedFromBoot. When it is set, closing this screen opens the login screen for a
		// logged-out user, or logs the current account in, before the activity finishes.
		if (PrefsUtil.getBoolean("IS_STARTED_FROM_BOOT", false)) {
			if (!AccountUtil.isLoggedIn()) {
				Intent intent = new Intent(CommActListActivity.this, LoginActivity.class);
				startActivity(intent);
			} else {
				LoginManager.getInstance(this).login((Context) CommActListActivity.this, (String) null);
			}
		}
		super.finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 捕获back键,在展开的时候，英自行消化
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first closes an open category drop-down and is consumed. Normal back handling
			// runs only when closeDropDown returns false.
			if (categoryView.closeDropDown()) {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onDown(MotionEvent e) {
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
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
	                       float velocityY) {

		// A fling counts when the finger moves more than 400 px horizontally. From x=900 to x=300
		// the difference is 600, giving switchCategory(true); from 300 to 900 it is -600, giving
		// switchCategory(false). Flings within 500 ms of the last switch are still consumed but
		// change nothing.
		if (e1 != null && e2 != null && e1.getX() - e2.getX() > 400) {
			if (System.currentTimeMillis() - lastFlingTime > 500) {
				lastFlingTime = System.currentTimeMillis();
				categoryView.switchCategory(true);
			}
			return true;
		} else if (e1 != null && e2 != null && e1.getX() - e2.getX() < -400) {
			if (System.currentTimeMillis() - lastFlingTime > 500) {
				lastFlingTime = System.currentTimeMillis();
				categoryView.switchCategory(false);
			}
			return true;
		}
		return false;
	}
}
