/*
 * Lists the alarms of one category handed in through the launching intent, loading them 15 at a
 * time and letting the user tick and delete them. onCreate sends the first query, and callback
 * routes each response by the id its request returned. The first page builds the adapter in
 * onAfterCreate, and later pulls add newer rows at the top or older ones at the bottom. Edit mode,
 * select-all and the delete button's enabled state are flags kept in step with the adapter's
 * selection callbacks and redrawn by updateEditUi and updateDeleteButton. Deleted rows are counted
 * in deletedCount and reported back to the caller in finish.
 */
package com.quavivio.app.all.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.R;
import com.quavivio.app.all.adapter.AlarmCategoryItemListAdapter;
import com.quavivio.app.all.bean.AlarmCategoryItemListBean;
import com.quavivio.app.all.bean.AlarmCategoryListBean;
import com.quavivio.app.framework.app.Result;
import com.quavivio.app.util.AppSettings;
import com.quavivio.app.util.ListViewStyles;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshRecyclerView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AlarmCategoryItemListActivity extends BaseCommunityActivity implements AlarmCategoryItemListAdapter.AlarmSelectionListener,
        PullToRefreshBase.OnRefreshListener2<RecyclerView> {

    /**
     * Direction values for the alarm query. NEXT goes with timestamp 0 for the first page and with
     * the newest alarm time for pull-down; PRE goes with the oldest time for pull-up.
     */
    private final static String NEXT_DIRECTION = "next";
    private final static String PRE_DIRECTION = "pre";
    private final static int PAGE_SIZE = 15;

    /**
     * Ids returned by the service helper for each request; callback compares them with its
     * callbackId to tell the first load from a pull-down or pull-up result.
     */
    private int initRequestId;
    private int pullDownRequestId;
    private int pullUpRequestId;
    private int deleteRequestId;
    /**
     * deleteEnabled mirrors whether the adapter has any ticked row. allSelected is the select-all
     * toggle, which changes both the count shown and what the delete request sends. editMode
     * controls whether the delete bar is shown.
     */
    private boolean deleteEnabled;
    private boolean allSelected;
    private boolean editMode;

    private int categoryPosition;
    private String loginType;
    private String imei;
    /**
     * Holds only the first page; it is handed to the adapter in onAfterCreate, and later pages go
     * straight into the adapter.
     */
    List<AlarmCategoryItemListBean.AlarmCategoryItemData> alarmItems;
    private AlarmCategoryListBean.AlarmCategoryItem categoryItem;
    private PullToRefreshRecyclerView refreshLayout;
    private RecyclerView recyclerView;
    private AlarmCategoryItemListAdapter adapter;
    private View emptyView;
    private View loadingView;
    private View contentLayout;
    private View deleteLayout;
    private TextView deleteButton;
    private TextView allItemSelector;
    /**
     * newCountTotal is forwarded once to the badge handler; deletedCount accumulates the rows
     * removed in this screen and is returned to the caller in finish.
     */
    private int newCountTotal;
    private int deletedCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        reportPageEvent();
        // Relies on the views found in initViews being bound already; the loading view stays until
        // callback switches to either the empty view or the content.
        showLoading2();
        // The first page is anchored at timestamp 0, and its id is kept so callback can tell it
        // apart from pulls.
        initRequestId = requestAlarms(NEXT_DIRECTION, 0);
    }

    @Override
    protected int cancelToast() {
        return R.layout.activity_alarm_category_item_list_layout;
    }

    @Override
    protected void initViews() {
        super.initViews();
        // These flags are reset each time the views are set up, before updateEditUi and
        // updateDeleteButton draw from them.
        editMode = false;
        deleteEnabled = false;
        allSelected = false;
        deletedCount = 0;

        loadingView = findViewById(R.id.loading_layout);
        emptyView = findViewById(R.id.empty_layout);
        allItemSelector = (TextView) findViewById(R.id.all_item_selector);
        allItemSelector.setOnClickListener(this);
        deleteButton = (TextView) findViewById(R.id.delete_btn);
        deleteButton.setOnClickListener(this);
        deleteLayout = findViewById(R.id.delete_layout);
        contentLayout = findViewById(R.id.content_layout);

        refreshLayout = (PullToRefreshRecyclerView) findViewById(R.id.recycler_view_wrap);
        showTabAction();
        ListViewStyles.setDefaultStyle(refreshLayout);
        // Scrolling stays allowed while a refresh runs; showTabAction above enables pulling at
        // both ends.
        refreshLayout.setScrollingWhileRefreshingEnabled(true);
        refreshLayout.setOnRefreshListener(this);
        recyclerView = refreshLayout.getRefreshableView();
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(currentActivity, LinearLayoutManager.VERTICAL, false));
        updateEditUi();
        updateDeleteButton();
    }

    @Override
    public void finish() {
        // A result is set only when something was deleted; the category list reads the position
        // and count to lower that category's number, and with nothing deleted the caller gets the
        // default result.
        if (deletedCount > 0) {
            final Intent result = new Intent();
            result.putExtra("extra_alarm_category_position", categoryPosition);
            result.putExtra("extra_alarm_deletion_count", deletedCount);
            setResult(RESULT_OK, result);
        }

        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clearing the ids keeps a response that arrives late from matching the first-load or pull
        // branches of callback.
        initRequestId = -1;
        pullDownRequestId = -1;
        pullUpRequestId = -1;
        deleteRequestId = -1;
    }

    @Override
    protected void onViewsBound() {
        super.onViewsBound();
        final Intent intent = getIntent();
        categoryPosition = intent.getIntExtra("extra_alarm_category_position", 0);
        loginType = intent.getStringExtra("extra_login_type");
        imei = intent.getStringExtra("extra_imei");
        // The category item must be present in the intent, because the title, the type id and the
        // select-all totals are all read from it; alias categories use the alias name and alias
        // count.
        categoryItem = intent.getParcelableExtra("extra_alarm_category_item");
        titleView.setText(categoryItem.isAlias() ? categoryItem.getAlarm_type_alias() : categoryItem.getAlarm_type());
        optionView.setVisibility(View.VISIBLE);
        optionView.setTextColor(Color.WHITE);
        newCountTotal = intent.getIntExtra("extra_alarm_new_count_total", 0);
        // A message with what 10000 carries the new-alarm total to the tab badge handler, and is
        // sent only if that static handler exists.
        final Message message = new Message();
        message.what = 10000;
        message.obj = newCountTotal;
        if (TabActionActivity.badgeHandler != null) {
            TabActionActivity.badgeHandler.sendMessage(message);
        }
    }

    @Override
    public void onSelectionChanged(boolean haveSelectedAny) {
        // The adapter calls this whenever the ticked set changes; it changes only the button
        // colour and the deleteEnabled gate checked in onDeleteClick.
        deleteEnabled = haveSelectedAny;
        updateDeleteButton();
    }

    @Override
    public void onListEmpty() {
        // The adapter reports an empty list here, for example after its last rows are deleted;
        // updateEditUi then refreshes the header text and the delete bar.
        showEmptyState();
        updateEditUi();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
        case R.id.delete_btn:
            onDeleteClick();
            break;
        case R.id.all_item_selector:
            // The label shows the action the next tap will take, so after selecting all it offers
            // to clear the selection.
            allSelected = !allSelected;
            if (allSelected) {
                allItemSelector.setText(getResources().getText(R.string.all_not_selected));
            } else {
                allItemSelector.setText(getResources().getText(R.string.all_selected));
            }
            if (adapter != null) {
                adapter.selectAll(allSelected);
            }
            break;
        default:
            break;
        }
    }

    @Override
    protected void onHeaderOptionClick() {
        super.onHeaderOptionClick();
        // Edit mode can only be entered while the adapter holds rows; before the first page
        // arrives adapter is null and the tap does nothing.
        if (adapter != null && adapter.getItemCount() > 0) {
            editMode = !editMode;
            updateEditUi();
            adapter.setEditMode(editMode);
        }
    }

    @Override
    protected void onAfterCreate() {
        super.onAfterCreate();
        // Built once the first page has arrived, with alarmItems as its data and the type id from
        // getAlarmTypeId, which is -1 for an alias category.
        adapter = new AlarmCategoryItemListAdapter(this, this, getAlarmTypeId(), alarmItems);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void callback(int callbackId, Result result) {
        super.callback(callbackId, result);
        if (isFinishing()) {
            return;
        }

        // Any response ends a running pull animation, whether or not it succeeded.
        if (refreshLayout.isRefreshing()) {
            refreshLayout.onRefreshComplete();
        }

        // statusCode -10 is checked before the api code. With apiCode 1017 only a toast is shown;
        // any other api code replaces the list with the empty view.
        if (result.statusCode == -10) {
            if (result.apiCode == 1017) {
                Toast.makeText(this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
            } else {
                showEmptyState();
            }
        } else if (result.apiCode == 2576) {
            // On the first load, a success with null or empty data leaves the empty view, the same
            // as a failure.
            if (initRequestId == callbackId) {
                if (result.success) {
                    final AlarmCategoryItemListBean mResult = (AlarmCategoryItemListBean) result.mResult;
                    if (mResult == null) {
                        showEmptyState();
                    } else {
                        alarmItems = mResult.getData();
                        if (alarmItems == null || alarmItems.isEmpty()) {
                            showEmptyState();
                        } else {
                            showContent();
                            onAfterCreate();
                        }
                    }
                } else {
                    showEmptyState();
                }
            } else {
                // Pull results only change the adapter; a failed pull leaves the rows as they are,
                // and the spinner was already stopped above.
                if (pullUpRequestId == callbackId) {
                    if (result.success) {
                        final AlarmCategoryItemListBean mResult = (AlarmCategoryItemListBean) result.mResult;
                        adapter.appendData(mResult);
                    }
                } else if (pullDownRequestId == callbackId) {
                    if (result.success) {
                        final AlarmCategoryItemListBean mResult = (AlarmCategoryItemListBean) result.mResult;
                        adapter.prependData(mResult);
                    }
                }
            }
        } else if (result.apiCode == 1017) {
            if (result.statusCode == 1) {
                if (adapter != null) {
                    if (allSelected) {
                        // Select-all leaves on the server only the rows left unticked, so all that
                        // is deleted so far is the category count less those.
                        final int total = categoryItem.isAlias() ? categoryItem.getAlarm_num_alias() : categoryItem.getAlarm_num();
                        deletedCount = total - adapter.getUnselectedIds(adapter.getSelectedIds()).size();
                    } else {
                        // Without select-all each ticked row counts once and is added to earlier
                        // deletions in this screen; for example, 3 deleted earlier plus 4 ticked
                        // now gives 7.
                        deletedCount += adapter.getSelectedCount();
                    }
                    adapter.deleteSelected();
                }
                // Toggling leaves edit mode when the delete was made from it; updateEditUi then
                // also clears allSelected.
                editMode = !editMode;
                deleteEnabled = false;
                updateEditUi();
                updateDeleteButton();
            } else if (!TextUtils.isEmpty(result.errorMessage)) {
                Toast.makeText(this, result.errorMessage, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, getString(R.string.request_fail), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<RecyclerView> refreshView) {
        // Pull-down queries NEXT from the adapter's newest alarm time, and callback prepends the
        // result; pull-up queries PRE from the oldest time, and callback appends it.
        pullDownRequestId = requestAlarms(NEXT_DIRECTION, adapter.getNewestAlarmTime());
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<RecyclerView> refreshView) {
        pullUpRequestId = requestAlarms(PRE_DIRECTION, adapter.getOldestAlarmTime());
    }

    private void reportPageEvent() {
        // Reports one analytics event for opening this page under the key ev_function.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("ev_function", "报警信息");
        MobclickAgent.onEvent(this, "ev_function", map);
    }

    private void onDeleteClick() {
        // The dialog only opens while at least one row is ticked, as last reported through
        // onSelectionChanged.
        if (deleteEnabled) {
            showConfirmDialog();
        }
    }

    private int requestAlarms(String direction, long timestamp) {
        // Every alarm query uses the same token, account, page size, type id and device; only the
        // direction and anchor timestamp vary. The returned request id is what callback uses to
        // route the response.
        return serviceHelper.queryAlarms(hashCode(), AllOnlineApp.sToken.access_token, AllOnlineApp.sAccount, timestamp, direction, PAGE_SIZE,
                getAlarmTypeId(), imei, loginType, AppSettings.REQUEST_SOURCE);
    }

    private void updateEditUi() {
        if (editMode) {
            optionView.setText(R.string.alarm_cancel_btn_text);
            deleteLayout.setVisibility(View.VISIBLE);
        } else {
            optionView.setText(R.string.alarm_delete_btn_text);
            deleteLayout.setVisibility(View.GONE);
            // Leaving edit mode (by the header or after a delete) ends a select-all too, so a later
            // delete of ticked rows is not sent as a select-all delete.
            allSelected = false;
            allItemSelector.setText(R.string.all_selected);
        }
    }

    private void updateDeleteButton() {
        if (deleteEnabled) {
            deleteButton.setTextColor(getResources().getColor(R.color.btn_enable_text_color));
        } else {
            deleteButton.setTextColor(getResources().getColor(R.color.btn_disable_text_color));
        }
    }

    private void showConfirmDialog() {
        final Dialog dialog = new Dialog(currentActivity, R.style.Dialog);
        LayoutInflater inflater = LayoutInflater.from(currentActivity);
        View v = inflater.inflate(R.layout.dialog_alarm_ensure_read, null);
        final Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        dialog.setContentView(v);
        TextView tvContent = (TextView) v.findViewById(R.id.message1);
        // Snapshots of the ticked ids and of the loaded rows left unticked, taken when the dialog
        // opens; the confirm button sends these same lists.
        final ArrayList<String> timelist = adapter.getSelectedIds();
        final ArrayList<String> otherList = adapter.getUnselectedIds(timelist);
        int totalItems = 0;
        // With select-all the count is the category total less the unticked loaded rows: a total
        // of 40 with 15 loaded and 12 ticked gives 40 - 3 = 37, while with all 15 ticked it stays
        // 40. Otherwise the count is just the number of ticked rows.
        if(allSelected){
            totalItems = categoryItem.isAlias() ? categoryItem.getAlarm_num_alias() : categoryItem.getAlarm_num();
            if(timelist.size()!= adapter.getItemCount()){
                totalItems -= otherList.size();
            }
        }else {
            totalItems = timelist.size();
        }
        tvContent.setText(String.format(getResources().getString(R.string.ensure_read_dialog),
                totalItems));
        final TextView sureBtn = (TextView) v.findViewById(R.id.ensureBtn);
        sureBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (dialog != null)
                    dialog.dismiss();
                // With select-all, the alarm time of the first adapter row is sent with the flag
                // "true"; a plain delete sends 0 and "false" along with the ticked ids.
                Long alarmTime = 0L;
                if (allSelected) {
                    if (adapter.getData() != null && adapter.getData().size() > 0) {
                        alarmTime = adapter.getData().get(0).getAlarm_time();
                    }
                    // with everything selected no ids are sent; otherwise the unselected ids are sent
                    if(timelist.size() == adapter.getItemCount()){
                        timelist.clear();
                        deleteRequestId = serviceHelper.deleteAlarms(hashCode(), AllOnlineApp.sToken.access_token, loginType,
                                AllOnlineApp.sAccount, imei, timelist, alarmTime, "true", getAlarmTypeIdString());
                    }
                    else {
                        deleteRequestId = serviceHelper.deleteAlarms(hashCode(), AllOnlineApp.sToken.access_token, loginType,
                                AllOnlineApp.sAccount, imei, otherList, alarmTime, "true", getAlarmTypeIdString());
                    }
                } else {
                    deleteRequestId = serviceHelper.deleteAlarms(hashCode(), AllOnlineApp.sToken.access_token, loginType,
                            AllOnlineApp.sAccount, imei, timelist, Long.valueOf(0L), "false", getAlarmTypeIdString());
                }
            }
        });
        TextView cancleBtn = (TextView) v.findViewById(R.id.cancleBtn);
        cancleBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (dialog != null)
                    dialog.dismiss();
            }
        });
        dialog.show();
    }

    protected void showTabAction() {
        // Both pull directions are enabled, so the top of the list loads newer alarms and the
        // bottom loads older pages.
        refreshLayout.setMode(PullToRefreshBase.Mode.BOTH);
    }

    private void showLoading2() {
        // Exactly one of the three state views is visible at a time, and the three show methods
        // differ only in which one.
        loadingView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        contentLayout.setVisibility(View.GONE);
    }

    private void showEmptyState() {
        loadingView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.GONE);
    }

    private void showContent() {
        loadingView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
    }

    private int getAlarmTypeId() {
        // An alias category has no single server type id, so -1 is used for queries and the
        // adapter, and an empty string for deletes.
        if (categoryItem.isAlias()) {
            return -1;
        }
        return categoryItem.getAlarm_type_id();
    }

    private String getAlarmTypeIdString() {
        if (categoryItem.isAlias()) {
            return "";
        }
        return String.valueOf(categoryItem.getAlarm_type_id());
    }


}
