/*
 * Shows the alarm categories for the logged-in user or, for a device login, for its first device,
 * and keeps their counts current. A category query is sent in onCreate, again on each onResume
 * once the first answer has arrived, and whenever the registered broadcast arrives. List results
 * are used only when their id matches the latest request. On success, onAfterCreate folds the
 * non-standard types into one alias "other" row, rebuilds the adapter with long-press dragging,
 * and sends the total count to the tab badge handler. Deletion counts returned in onActivityResult
 * lower the matching row's count in place.
 */
package com.quavivio.app.all.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.DeviceManager;
import com.quavivio.app.all.R;
import com.quavivio.app.all.adapter.AlarmCategoryAdapter;
import com.quavivio.app.all.bean.AlarmCategoryListBean;
import com.quavivio.app.all.decoration.SeparatorItemDecoration;
import com.quavivio.app.framework.app.BaseResultCallback;
import com.quavivio.app.framework.app.Result;
import com.quavivio.app.framework.helper.DragItemTouchCallback;
import com.quavivio.app.framework.util.StringUtils;
import com.quavivio.app.util.AlarmFormatter;
import com.quavivio.app.util.AppSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * 主界面的报警种类列表页面逻辑处理.
 */
public class AlarmCategoryListActivity extends BaseCommunityActivity implements
        BaseResultCallback

{
    private static final String LOG_TAG = "AlarmCategoryListActivity";
    private RecyclerView recyclerView;
    private View emptyView;
    private View loadingView;
    List<AlarmCategoryListBean.AlarmCategoryItem> categoryItems;
    private AlarmCategoryAdapter categoryAdapter;
    /**
     * Stays empty unless a device login finds an IMEI for the first device; it is sent with every
     * category query.
     */
    private String deviceId = "";
    private String accountType;
    /**
     * Id of the latest category query; each new query overwrites it, so a response to an older one
     * is ignored.
     */
    private int requestId;
    /**
     * True until the first callback of any kind, which keeps onResume from sending a second query
     * while the one from onCreate is still outstanding.
     */
    private boolean loadPending;
    /**
     * Extra bottom margin applied to the list while its last row is fully visible.
     */
    private int bottomMarginPx;
    /**
     * Kept so that a rebuild can detach the previous drag helper before attaching a new one.
     */
    private ItemTouchHelper itemTouchHelper;

    @Override
    protected int cancelToast() {
        return R.layout.activity_alarm_category_list_layout;
    }

    @Override
    protected void initViews() {
        super.initViews();
        loadPending = true;
        getIntent();
        final Resources res = getResources();
        bottomMarginPx = res.getDimensionPixelSize(R.dimen.alarm_category_recyclerview_bottom_margin);
        emptyView = findViewById(R.id.empty_layout);
        loadingView = findViewById(R.id.loading_layout);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.addItemDecoration(new SeparatorItemDecoration(
                res.getDimensionPixelSize(R.dimen.collect_seperator_thin),
                res.getColor(R.color.line_show_thf), res.getDimensionPixelSize(R.dimen.alarm_category_short_length)));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Every scroll step decides the margin again, removing it once the last row is no
                // longer fully visible.
                updateBottomMarginOnScroll();
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    // When a drag begins, the margin is added if the last row is already fully
                    // visible; this path never removes it.
                    applyBottomMarginAtEnd();
                }
            }
        });
        recyclerView.setLayoutManager(mLayoutManager);
    }

    @Override
    protected void onViewsBound() {
        super.onViewsBound();
        titleView.setText(R.string.alarm_category_title);
        backButton.setVisibility(View.GONE);
        optionView.setVisibility(View.GONE);
        optionIconView.setVisibility(View.VISIBLE);
        optionIconView.setBackgroundResource(R.drawable.alarm_category_title_setting);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showLoadingState();
        // Any non-empty login type other than "user" (compared ignoring case) is a device login,
        // which queries by the first device's IMEI when one is known. An empty or null type counts
        // as a user login, with deviceId left empty.
        if (!StringUtils.isEmpty(AllOnlineApp.loginType)
                && 0 != AllOnlineApp.loginType.compareToIgnoreCase("user")) {
            accountType = "dev";
            final DeviceManager dm = DeviceManager.getInstance();
            if (dm.getDeviceCount() > 0 && dm.getImei(0) != null) {
                deviceId = dm.getImei(0);
            }
        } else {
            accountType = "user";
        }
        requestId = serviceHelper.queryCategories(hashCode(), AllOnlineApp.sToken.access_token,
                AllOnlineApp.sAccount, 0L, deviceId, accountType,
                AppSettings.REQUEST_SOURCE);
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        registerMessageReceiver();
    }

    @Override
    protected void onResume() {
    	// Skips the first resume after onCreate, whose query is already outstanding; later resumes
    	// refresh the counts.
    	if(!loadPending){
    		requestId = serviceHelper.queryCategories(hashCode(), AllOnlineApp.sToken.access_token,
                    AllOnlineApp.sAccount, 0L, deviceId, accountType,
                    AppSettings.REQUEST_SOURCE);
    	}
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        unregisterMessageReceiver();
        super.onDestroy();
    }

    @Override
    protected void onAfterCreate() {
        super.onAfterCreate();
        final ItemTouchHelper.Callback callback = new DragItemTouchCallback() {

            @Override
            public boolean isLongPressDragEnabled() {
                return true;
            }
        };
        // Each successful list response calls this method again, so the previous helper is
        // detached first to keep two helpers from handling the same touches.
        if (itemTouchHelper != null) {
            itemTouchHelper.attachToRecyclerView(null);
        }
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
        // Grouping must run before the adapter is built, because it may replace categoryItems with
        // a new list.
        addAliasOtherCategory();
        categoryAdapter = new AlarmCategoryAdapter(currentActivity, deviceId, accountType, categoryItems);
        recyclerView.setAdapter(categoryAdapter);
        // Sends the adapter's total with what 10000 to the tab badge handler, if that static
        // handler exists.
        final Message message = new Message();
        message.what = 10000;
        message.obj = categoryAdapter.getTotalCount();
        if (TabActionActivity.badgeHandler != null) {
            TabActionActivity.badgeHandler.sendMessage(message);
        }
    }

    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                final String action = intent.getAction();
                if (!StringUtils.isEmpty(action)) {
                    // A matching broadcast reissues the category query and overwrites requestId,
                    // so only the answer to the new query is used.
                    if (TextUtils.equals(action, "com.garroria.gpns.intent.MESSAGE_RECEIVED")) {
                        requestId = serviceHelper.queryCategories(hashCode(), AllOnlineApp.sToken.access_token,
                                AllOnlineApp.sAccount, 0L, deviceId, accountType,
                                AppSettings.REQUEST_SOURCE);
                    }
                }
            }
        }
    };

    private void registerMessageReceiver() {
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("com.garroria.gpns.intent.MESSAGE_RECEIVED");
        registerReceiver(messageReceiver, mFilter);
    }

    private void unregisterMessageReceiver() {
        unregisterReceiver(messageReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results with request code 5, RESULT_OK and extras are used; the item list sets
        // RESULT_OK only when it deleted at least one alarm.
        if (requestCode == 5 && resultCode == RESULT_OK
                && data != null) {
            final int position = data.getIntExtra("extra_alarm_category_position", -1);
            final int size = categoryItems == null ? 0 : categoryItems.size();
            // The position indexes the list as shown after grouping, so an alias row is lowered
            // through its alias count; for example, an alias count of 9 with 4 deleted becomes 5.
            if (position > -1 && position < size) {
                final int deletionCount = data.getIntExtra("extra_alarm_deletion_count",
                        0);
                if (deletionCount > 0) {
                    final AlarmCategoryListBean.AlarmCategoryItem item = categoryItems
                            .get(position);
                    if (item != null) {
                        if (item.isAlias()) {
                            item.setAlarm_num_alias(item.getAlarm_num_alias() - deletionCount);
                        } else {
                            item.setAlarm_num(item.getAlarm_num() - deletionCount);
                        }
                        categoryAdapter.updateItem(item);
                        // The count changes in place without a query, but onResume, which runs
                        // after this, still sends a fresh query because loadPending is already
                        // false.
                        categoryAdapter.notifyItemChanged(position);
                    }
                }
            }
        }
    }

    @Override
    protected void onHeaderOptionClick() {
        super.onHeaderOptionClick();
        startActivity(new Intent(this, AlarmSettingActivity.class));
    }

    @Override
    public void callback(int callbackId, Result result) {
        if (isFinishing()) {
            return;
        }
        // Cleared by any response, even a failed one, so every later resume queries again.
        loadPending = false;
        if (result.statusCode == -10) {
        	 showEmptyState();
			 return;
        } else if (result.apiCode == 2575) {
            // Only the answer to the latest request is used; responses with other api codes change
            // nothing here beyond loadPending.
            if (requestId == callbackId) {
            	 if (result.success) {
           	        	final AlarmCategoryListBean mResult = (AlarmCategoryListBean) result.mResult;
           	        	if(mResult == null){
           	        		showEmptyState();
           	        	}else{
           	        		categoryItems = mResult.getData();

           	        		if (categoryItems == null || categoryItems.isEmpty()) {
           	        			showEmptyState();
           	        		} else {
           	        			showListState();
           	        			onAfterCreate();
           	        		}
           	        	}
           		}else{
           			showEmptyState();
           		}
            }
        }
    }


    private void showLoadingState() {
        // Exactly one of the list, empty and loading views is visible at a time.
        recyclerView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
    }

    private void showEmptyState() {
        recyclerView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
    }

    private void showListState() {
        recyclerView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
    }

    @Override
    public void onReload() {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onRefreshStart() {
    }

    @Override
    public void onRefreshFinish() {
    }

    private void updateBottomMarginOnScroll() {
        final LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
        // findLastCompletelyVisibleItemPosition returns -1 when no row is fully visible, so an
        // empty adapter (-1 + 1 == 0) also gets the margin. With 8 rows, row 7 fully visible sets
        // the margin and row 6 clears it.
        final int lastPosition = lm.findLastCompletelyVisibleItemPosition();
        final int itemCount = recyclerView.getAdapter().getItemCount();
        if (lastPosition + 1 == itemCount) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) recyclerView.getLayoutParams();
            params.bottomMargin = bottomMarginPx;
            recyclerView.setLayoutParams(params);
        } else {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) recyclerView.getLayoutParams();
            params.bottomMargin = 0;
            recyclerView.setLayoutParams(params);
        }
    }

    private void applyBottomMarginAtEnd() {
        // Returns early before the first list response, while no adapter is set.
        if (recyclerView == null || recyclerView.getAdapter() == null) {
            return;
        }
        final LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
        final int lastPosition = lm.findLastCompletelyVisibleItemPosition();
        final int itemCount = recyclerView.getAdapter().getItemCount();
        if (lastPosition + 1 == itemCount) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) recyclerView.getLayoutParams();
            // The layout params are written only when the margin is currently zero, which avoids a
            // relayout on every drag start.
            if (params.bottomMargin == 0) {
                params.bottomMargin = bottomMarginPx;
                recyclerView.setLayoutParams(params);
            }
        }
    }

    /**
     * Collects all non-standard alarm types into a single alias "other" category.
     */
    private void addAliasOtherCategory() {
        // A new list is built so that standard types keep their order and the alias row goes last.
        final List<AlarmCategoryListBean.AlarmCategoryItem> newCategoryItems = new ArrayList<AlarmCategoryListBean.AlarmCategoryItem>();
        final AlarmCategoryListBean.AlarmCategoryItem aliasOtherItem = new AlarmCategoryListBean.AlarmCategoryItem();
        // The alias row starts with count 0, send time 0 and type id -1, the id the item list uses
        // for alias categories.
        aliasOtherItem.setAlias(true);
        aliasOtherItem.setAlarm_type_alias(getString(R.string.alarm_type_other_title));
        aliasOtherItem.setAlarm_num_alias(0);
        aliasOtherItem.setSend_time(0L);
        aliasOtherItem.setAlarm_type_id(-1);
        boolean hasOtherAlarm = false;
        // Each non-standard item adds its plain alarm count to the alias count; the alias row
        // keeps the latest send time and the user name of the last such item. For example,
        // standard A, then B with 3 alarms at time 100 and C with 2 at time 250, yields [A, other
        // with 5 at 250].
        for (AlarmCategoryListBean.AlarmCategoryItem item : categoryItems) {
            if (AlarmFormatter.isStandardType(item.getAlarm_type_id())) {
                newCategoryItems.add(item);
            } else {
                hasOtherAlarm = true;
                aliasOtherItem.setUser_name(item.getUser_name());
                aliasOtherItem.setAlarm_num_alias(aliasOtherItem.getAlarm_num_alias() + item.getAlarm_num());
                if (item.getSend_time() > aliasOtherItem.getSend_time()) {
                    aliasOtherItem.setSend_time(item.getSend_time());
                }
            }
        }

        // With no non-standard item, categoryItems keeps the list it already had and no alias row
        // is added.
        if (hasOtherAlarm) {
            newCategoryItems.add(aliasOtherItem);
            categoryItems = newCategoryItems;
        }
    }
}
