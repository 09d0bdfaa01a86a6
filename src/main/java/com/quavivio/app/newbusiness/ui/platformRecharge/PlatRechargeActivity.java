/*
 * Shows a paged list of the account's platform devices, lets the user pick devices to renew, and
 * hands the resulting renewal order to the payment flow. Pages come from loadDevices, which
 * replaces or appends adapter data and advances the shared offset counter. The adapter reports
 * selection totals and empty state back through its listener, and these drive the bottom bar and
 * the empty layout. Starting a payment sets needReload, so the next onResume, or a
 * RefreshPlatDevsEvent, leaves select mode and reloads the list from offset 0.
 */
package com.quavivio.app.newbusiness.ui.platformRecharge;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.quavivio.app.all.AppSession;
import com.quavivio.app.all.R;
import com.quavivio.app.newbusiness.data.ApiClient;
import com.quavivio.app.newbusiness.data.ApiSubscriber;
import com.quavivio.app.newbusiness.data.ExceptionHandle;
import com.quavivio.app.newbusiness.data.RxSchedulers;
import com.quavivio.app.newbusiness.model.event.RefreshPlatDevsEvent;
import com.quavivio.app.newbusiness.model.request.ReqRenewOrder;
import com.quavivio.app.newbusiness.model.response.RespPlatDevList;
import com.quavivio.app.newbusiness.model.response.RespPlatOrder;
import com.quavivio.app.newbusiness.ui.base.BaseActivityY;
import com.quavivio.app.pay.IQuavivioPay;
import com.quavivio.app.pay.PayManager;
import com.quavivio.app.pay.PayTask;
import com.quavivio.app.util.AnimUtils;
import com.quavivio.app.util.ListViewStyles;
import com.quavivio.app.util.StringUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshRecyclerView;
import com.jakewharton.rxbinding2.view.RxView;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.concurrent.TimeUnit;

public class PlatRechargeActivity extends BaseActivityY {

    /**
     * Number of devices asked for in each fetch; a pull-up asks for the next PAGE_SIZE items
     * starting at offset.
     */
    private final static int PAGE_SIZE = 20;
    public static final String EXTRA_FROM_PLAT_RECHARGE = "FROM_PLAT_RECHARGE";

    /**
     * Count of devices loaded so far. A first-page response resets it to 0 and then adds the page
     * size, so two full pages leave it at 40 and the next pull-up requests items from 40.
     */
    private int offset = 0;
    /**
     * Set by startPayment and cleared by cancelToast, so the list is reloaded only once after
     * returning from payment.
     */
    private boolean needReload = false;

    /**
     * Payment channel passed to PayTask; nothing here changes it from 1.
     */
    private int payChannel = 1;

    private int pageNumber = 1;
    /**
     * Mirrors the adapter's select mode; toggleSelectMode is its only writer and pushes each
     * change to the adapter.
     */
    private boolean selectMode = false;

    //--------headerTitle--------//
    private TextView headerTitle;
    private View headerBack;
    private TextView headerOption;

    private View bottomLayout;
    private CheckBox selectAllBox;
    private TextView totalText;
    private Button rechargeButton;

    private View contentLayout;
    private View emptyLayout;
    private TextView emptyText;

    private PullToRefreshRecyclerView refreshWrap;
    private RecyclerView recyclerView;

    /**
     * Holds the device rows and their selection, and reports totals and empty state through its
     * Listener.
     */
    DeviceAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_palt_recharge);
        initViews();
        // Requests the first page; the progress shown here is dismissed by finishRefresh in both
        // the success and failure callbacks.
        loadDevices(0, PAGE_SIZE);
        showLoading();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads only when a payment was started since the last reload.
        if (needReload) cancelToast();
    }

    /**
     * Clears the flag first so a later resume does not reload again, leaves select mode so the bar
     * hides and the adapter stops selecting, and then fetches page one, which replaces the adapter
     * data.
     */
    private void cancelToast() {
        needReload = false;
        if (selectMode) toggleSelectMode();
        loadDevices(0, PAGE_SIZE);
    }

    private void showTotal(long amount) {
        // Formats the amount to two decimals and places it in the amount_yuan template string.
        final String money = String.format(getString(R.string.amount_yuan), StringUtils.formatAmount(amount, 2));
        totalText.setText(money);
    }

    private void updateRechargeLabel(int count) {
        // A count of 0 leaves the plain renew label, and a count of 3 gives the label followed by
        // "(3)".
        String text = count == 0 ? "" : ("(" + count + ")");
        rechargeButton.setText(getString(R.string.btn_renew) + text);
    }

    private void initViews() {
        //--------headerTitle--------//
        headerTitle = (TextView) findViewById(R.id.header_title);
        headerTitle.setText(R.string.renewal);
        headerBack = findViewById(R.id.header_back);
        headerBack.setOnClickListener(view->finish());

        headerOption = (TextView) findViewById(R.id.header_option);
        headerOption.setText(R.string.select);
        headerOption.setOnClickListener(view->toggleSelectMode());

        bottomLayout = findViewById(R.id.bottom_layout);
        selectAllBox = (CheckBox) findViewById(R.id.cbSelectAll);
        // The checkbox only drives the adapter; the adapter then reports the new sum and count
        // through onSelectionChanged, which updates the total and the button label.
        selectAllBox.setOnCheckedChangeListener((buttonView, isChecked)-> {
            if (isChecked) {
                adapter.selectAll();
            } else {
                adapter.clearSelection();
            }
        });

        totalText = (TextView) findViewById(R.id.tvTotalRMB);
        // Shows a zero total until the adapter reports a selection.
        showTotal(0);

        rechargeButton = (Button) findViewById(R.id.btnRecharge);
        // throttleFirst lets only the first click in each second through, so a double tap cannot
        // submit the same selection twice.
        RxView.clicks(rechargeButton)
                .throttleFirst(1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(click-> submitRenew(adapter.getSelectedOrder()));

        contentLayout = findViewById(R.id.content_layout);
        emptyLayout = findViewById(R.id.empty_layout);
        emptyText = (TextView) findViewById(R.id.empty);
        emptyText.setText(R.string.no_device);

        //--------recyclerView--------//
        refreshWrap = (PullToRefreshRecyclerView) findViewById(R.id.recycler_view_wrap);
        // Enables both pull-down and pull-up gestures.
        refreshWrap.setMode(PullToRefreshBase.Mode.BOTH);
        ListViewStyles.setDefaultStyle(refreshWrap);
        refreshWrap.setScrollingWhileRefreshingEnabled(true);
        refreshWrap.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<RecyclerView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<RecyclerView> refreshView) {
                // Pull-down refetches only when the list is empty; otherwise it just stops the
                // spinner, and full reloads come through cancelToast.
                if (!adapter.hasItems()) {
                    loadDevices(0, PAGE_SIZE);
                } else {
                    finishRefresh();
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<RecyclerView> refreshView) {
                // Appends the next page starting from the current count.
                loadDevices(offset, PAGE_SIZE);
            }
        });

        recyclerView = refreshWrap.getRefreshableView();
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        adapter = new DeviceAdapter();
        adapter.setListener(new DeviceAdapter.Listener() {
            @Override
            public void onSelectionChanged(long sumPrice, int selectedCount) {
                showTotal(sumPrice);
                updateRechargeLabel(selectedCount);
            }

            @Override
            public void onEmptyChanged(boolean empty) {
                // The adapter tells when its list becomes empty or not.
                showEmptyState(empty);
            }
        });

        // Tapping a row submits a renewal for that row's order alone, bypassing the selection.
        adapter.setOnItemClickListener(order-> submitRenew(order));
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Flips select mode and the header label. The bottom bar is hidden at once when leaving select
     * mode. When entering, it is made visible and then slides in.
     */
    final void toggleSelectMode() {
        selectMode = !selectMode;
        if (!selectMode) {
            headerOption.setText(R.string.select);
            bottomLayout.setAnimation(AnimUtils.slideOut());
            bottomLayout.setVisibility(View.GONE);
        } else {
            headerOption.setText(R.string.cancel);
            Animation animation = AnimUtils.slideIn();
            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    bottomLayout.setVisibility(View.VISIBLE);
                }
            });
            bottomLayout.setVisibility(View.VISIBLE);
            bottomLayout.startAnimation(animation);
        }
        // The adapter is updated after the header and bottom bar have changed.
        adapter.setSelectMode(selectMode);
    }


    /**
     * Shows exactly one of the empty layout and the content layout.
     */
    private void showEmptyState(boolean empty) {
        if (!empty) {
            emptyLayout.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);
        } else {
            emptyLayout.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.GONE);
        }
    }

    private void submitRenew(ReqRenewOrder requestData) {
        // An invalid request, such as one with nothing selected, shows a prompt and makes no
        // network call.
        if (!requestData.isValid()) {
            showMessage(getResources().getString(R.string.pls_select_one));
            return;
        }
        showLoading();
        // handleResponse routes server-reported errors to onFailure, so onNext only receives a
        // successful order.
        addDisposable(ApiClient.getInstance()
                .renewOrder(AppSession.getInstance().getToken(), AppSession.getInstance().getAccount(), requestData)
                .compose(RxSchedulers.applySchedulers())
                .compose(RxSchedulers.handleResponse())
                .subscribeWith(new ApiSubscriber<RespPlatOrder>() {

                    @Override
                    public void onNext(RespPlatOrder data) {
                        // The amount passed to payment comes from the request, not from the server
                        // response.
                        startPayment(data,requestData.getAmount());
                        dismissProgress();
                    }

                    @Override
                    public void onFailure(ExceptionHandle.ResponeThrowable e) {
                        showToast(e.getErrCodeMessage());
                        dismissProgress();
                    }
                }));
    }

    @Override
    public void onStart() {
        super.onStart();
        // The activity is registered only between onStart and onStop, so events posted while it is
        // stopped are not delivered to it; needReload covers the return from payment.
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }

    @org.greenrobot.eventbus.Subscribe
    public void refresh(RefreshPlatDevsEvent event) {
        // A refresh event follows the same path as a reload on resume.
        cancelToast();
    }

    private void startPayment(RespPlatOrder order, long amount) {
        // Set before payment begins, so coming back to this screen reloads the list.
        needReload = true;
        PayTask task = new PayTask(this, payChannel);

        // The shared PayManager is filled in with origin, amount, order id and source tag before
        // the task starts.
        PayManager.getInstance().setOrderFrom(IQuavivioPay.ORDER_FROM.FROM_RECHARGE_PLATFORM_DEVICES);
        PayManager.getInstance().setAmount(amount);
        PayManager.getInstance().setOrderId(order.getData().getOrder_id());
        PayManager.getInstance().setFrom(EXTRA_FROM_PLAT_RECHARGE);
        task.start(order);
    }

    /**
     * The parameter shadows the field; the counter is updated through PlatRechargeActivity.this.
     */
    private void loadDevices(final int offset, int size) {
        addDisposable(ApiClient.getInstance()
                .fetchDevices(AppSession.getInstance().getToken(), AppSession.getInstance().getAccount(), offset, size)
                .compose(RxSchedulers.applySchedulers())
                .compose(RxSchedulers.handleResponse())
                .subscribeWith(new ApiSubscriber<RespPlatDevList>(null) {

                    @Override
                    public void onNext(RespPlatDevList data) {
                        finishRefresh();

                        // When the body has no data, only the spinner stops, and both the list and
                        // the offset stay as they were.
                        if (data.getData() != null) {
                            // Offset 0 replaces the list and restarts the count; any other offset
                            // appends to it.
                            if (offset == 0) {
                                adapter.setData(data.getData());
                                PlatRechargeActivity.this.offset = 0;
                            } else {
                                adapter.addData(data.getData());
                            }
                            PlatRechargeActivity.this.offset += data.getData().size();
                            // The empty state is taken from the adapter's contents, not from this
                            // page's size.
                            showEmptyState(!adapter.hasItems());
                        }
                    }

                    @Override
                    public void onFailure(ExceptionHandle.ResponeThrowable e) {

                        // A failed first page shows the empty layout and resets the count, while a
                        // failed later page keeps loaded rows and offset so the next pull-up
                        // retries the same range.
                        if (offset == 0) {
                            showEmptyState(true);
                            PlatRechargeActivity.this.offset = 0;
                        }
                        showToast(e.getErrCodeMessage());
                        finishRefresh();
                    }
                }));
    }

    private void finishRefresh() {
        // The pull spinner is stopped only when it is running, while the loading dialog is always
        // dismissed.
        if (refreshWrap.isRefreshing()) refreshWrap.onRefreshComplete();
        dismissProgress();
    }

}
