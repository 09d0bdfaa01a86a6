/*
 * Lists the user's platform devices for renewal and pays for the chosen renewal through WeChat or
 * the wallet. Pages come from the server in steps of PAGE_SIZE; pulling down reloads from offset
 * 0, and pulling up continues from nextOffset. Two tabs filter the list, and select mode shows a
 * bottom bar with the total and a renew button. A renewal order runs from payRenewOrder through
 * the wallet dialog callbacks into submitOrder, and the server's reply then goes to payByWeChat or
 * payByWallet. Both payment paths set needRefresh, so onResume reloads the list when the user
 * returns, and a RefreshPlatDevsEvent also reloads it.
 */
package com.quavivio.app.all.ui.platformRecharge;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.R;
import com.quavivio.app.all.data.ApiClient;
import com.quavivio.app.all.data.ExceptionHandle;
import com.quavivio.app.all.data.RxObserver;
import com.quavivio.app.all.data.RxSchedulers;
import com.quavivio.app.all.UserSession;
import com.quavivio.app.all.manager.ThemeManager;
import com.quavivio.app.all.model.event.RefreshPlatDevsEvent;
import com.quavivio.app.all.model.request.ReqRenewOrder;
import com.quavivio.app.all.model.response.RespPlatDevList;
import com.quavivio.app.all.model.response.RespPlatOrder;
import com.quavivio.app.all.ui.base.BaseActivity;
import com.quavivio.app.all.ui.wallet.WalletDialog;
import com.quavivio.app.all.util.ViewUtils;
import com.quavivio.app.all.util.AnimUtils;
import com.quavivio.app.all.util.PriceUtils;
import com.quavivio.app.all.widget.MyActionbar;
import com.quavivio.app.pay.QuavivioPayer;
import com.quavivio.app.pay.IQuavivioPay;
import com.quavivio.app.pay.PayManager;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshRecyclerView;
import com.jakewharton.rxbinding2.a.o;

import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class PlatRechargeActivity extends BaseActivity {
    /**
     * Tag given to PayManager with each payment, naming this screen as where the payment started.
     */
    public static final String FROM_PLAT_RECHARGE_KEY = "FROM_PLAT_RECHARGE";

    private static final int PAGE_SIZE = 20;
    /**
     * Offset for the next pull-up page. It is reset when page 0 loads and then grows by each
     * page's size: 20 items, then 7 more, gives 27.
     */
    private int nextOffset = 0;

    // 支付完成跳回来需要重新拉数据
    private boolean needRefresh = false;

    private MyActionbar actionBar;
    private View topBar;
    private TextView expireTab;
    private TextView notExpireTab;
    private View bottomLayout;

    private View contentLayout;
    private View emptyLayout;
    private TextView emptyText;
    private PullToRefreshRecyclerView refreshList;
    private RecyclerView recyclerView;

    private CheckBox selectAllCheckBox;
    private TextView totalText;
    private Button rechargeButton;

    private DeviceAdapter deviceAdapter;

    private boolean inSelectMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_palt_recharge);

        initViews();

        // The request runs asynchronously, so the progress dialog shown next stays up until
        // finishRefresh dismisses it in either the success or the error callback.
        loadDevices(0, PAGE_SIZE);

        showProgressDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (needRefresh) {
            reloadData();
        }
    }

    private void reloadData() {
        // Cleared first so that a later onResume does not reload again until another payment sets
        // the flag.
        needRefresh = false;

        // Select mode is left before the reload, so the bottom bar and the select-all box are
        // reset for the new list.
        if (inSelectMode) {
            toggleSelectMode();
        }

        loadDevices(0, PAGE_SIZE);
    }

    private void showAmount(long amount) {
        // Fills the amount_yuan format string with the amount run through PriceUtils.b with
        // argument 2.
        String totalStr = String.format(getString(R.string.amount_yuan), PriceUtils.b(amount, 2));
        totalText.setText(totalStr);
    }

    private void updateRenewButton(int validCount) {
        // A count of 0 shows the plain renew label, and 3 shows the label followed by "(3)".
        String count = validCount == 0 ? "" : "(" + validCount + ")";
        rechargeButton.setText(getString(R.string.btn_renew) + count);
    }

    private void initViews() {
        actionBar = findViewById(R.id.mineActionbar);
        actionBar.a(true, R.string.renewal, R.string.select, 0);
        actionBar.setRightTextClickListener(view -> {
            toggleSelectMode();
        });

        topBar = findViewById(R.id.topBar);
        expireTab = (TextView) findViewById(R.id.textViewExpire);
        expireTab.setSelected(true);
        applyTabStyle(expireTab);
        // Only one tab can be on at a time, but tapping the selected tab turns it off, so both can
        // be off. Each tap restyles both tabs and passes both states to the adapter with true as
        // the last argument.
        expireTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expireTab.setSelected(!expireTab.isSelected());
                notExpireTab.setSelected(false);
                applyTabStyle(expireTab);
                applyTabStyle(notExpireTab);
                deviceAdapter.a(expireTab.isSelected(),
                        notExpireTab.isSelected(), true);
            }
        });
        notExpireTab = (TextView) findViewById(R.id.textViewNotExpire);
        notExpireTab.setSelected(false);
        applyTabStyle(notExpireTab);
        notExpireTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expireTab.setSelected(false);
                notExpireTab.setSelected(!notExpireTab.isSelected());
                applyTabStyle(expireTab);
                applyTabStyle(notExpireTab);
                deviceAdapter.a(expireTab.isSelected(),
                        notExpireTab.isSelected(), true);
            }
        });

        bottomLayout = findViewById(R.id.bottom_layout);
        selectAllCheckBox = (CheckBox) findViewById(R.id.cbSelectAll);
        // Checking the box calls the adapter's e(), and unchecking it calls d().
        selectAllCheckBox.setOnCheckedChangeListener((button, checked) -> {
            if (checked) {
                deviceAdapter.e();
            } else {
                deviceAdapter.d();
            }
        });
        totalText = (TextView) findViewById(R.id.tvTotalRMB);
        showAmount(0);

        rechargeButton = (Button) findViewById(R.id.btnRecharge);
        // Taps reach payRenewOrder through an RxBinding stream that is set up with a one-second
        // window.
        o.d(rechargeButton).m(1, TimeUnit.SECONDS)
                .c(io.reactivex.a.b.a.a())
                .j(unit -> {
                    payRenewOrder(deviceAdapter.b());
                });

        contentLayout = findViewById(R.id.content_layout);
        emptyLayout = findViewById(R.id.empty_layout);
        emptyText = (TextView) findViewById(R.id.empty);
        emptyText.setText(R.string.no_data);
        refreshList = (PullToRefreshRecyclerView) findViewById(R.id.recycler_view_wrap);
        refreshList.setMode(PullToRefreshBase.Mode.BOTH);
        ViewUtils.b(refreshList);
        refreshList.setScrollingWhileRefreshingEnabled(true);
        refreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<RecyclerView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<RecyclerView> refreshView) {
                // When the adapter's c() returns true, pull-down does not reload and only closes
                // the refresh spinner.
                if (!deviceAdapter.c()) {
                    loadDevices(0, PAGE_SIZE);
                } else {
                    finishRefresh();
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<RecyclerView> refreshView) {
                // Continues from the count already loaded, not from a page number.
                loadDevices(nextOffset, PAGE_SIZE);
            }
        });
        recyclerView = refreshList.getRefreshableView();
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        deviceAdapter = new DeviceAdapter();
        deviceAdapter.a(new DeviceAdapter.Listener() {
            @Override
            public void onSelectionChanged(boolean empty) {
                updateEmptyState(empty);
            }

            @Override
            public void onAmountChanged(long total, int validCount) {
                showAmount(total);
                updateRenewButton(validCount);
            }
        });
        deviceAdapter.a(order -> payRenewOrder(order));
        recyclerView.setAdapter(deviceAdapter);
        // Both the adapter listener and the adapter's pay callback route into the same total,
        // empty-state and payRenewOrder logic that the bottom bar uses.
        deviceAdapter.notifyDataSetChanged();

        // The renew button takes its background and text colours from the current theme rather
        // than from the layout.
        rechargeButton.setBackgroundColor(ThemeManager.a().b().getThemeColor().getColorWhole());
        rechargeButton.setTextColor(ThemeManager.a().b().getThemeColor().getColorNavibarText());
    }

    private void applyTabStyle(TextView tab) {
        // A null tab is ignored. A selected tab gets the theme styling through ViewUtils.a, and an
        // unselected one gets a white background.
        if (tab != null) {
            if (tab.isSelected()) {
                ViewUtils.a(tab, ThemeManager.a().c(this));
            } else {
                tab.setBackgroundColor(getResources().getColor(R.color.white));
            }
        }
    }

    private void toggleSelectMode() {
        inSelectMode = !inSelectMode;
        if (!inSelectMode) {
            topBar.setVisibility(View.VISIBLE);
            actionBar.setRightText(R.string.select);
            // Leaving select mode hides the bar at once. Entering it shows the bar, which then
            // slides in.
            bottomLayout.setAnimation(AnimUtils.a());
            bottomLayout.setVisibility(View.GONE);
            // If the box was checked, unchecking it here fires its listener, so the adapter's d()
            // runs on leaving select mode.
            selectAllCheckBox.setChecked(false);
        } else {
            topBar.setVisibility(View.GONE);
            actionBar.setRightText(R.string.cancel);
            Animation selectedListAnimation = AnimUtils.b();
            selectedListAnimation.setAnimationListener(new Animation.AnimationListener() {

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
            bottomLayout.startAnimation(selectedListAnimation);
        }
        // The adapter receives the new mode after the bars are switched, whichever way the toggle
        // went.
        deviceAdapter.a(inSelectMode);
    }

    private void updateEmptyState(boolean empty) {
        // Visibility follows whether the adapter's a() list is empty: an empty list shows the
        // empty layout and hides the content, and otherwise the reverse.
        emptyLayout.setVisibility(deviceAdapter.a().isEmpty() ? View.VISIBLE : View.GONE);
        contentLayout.setVisibility(!deviceAdapter.a().isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * The order being paid, shared between the wallet dialog callbacks and the submitOrder reply.
     */
    ReqRenewOrder selectedRenewOrder;
    /**
     * The server's reply for the current order. payByWallet needs it, and it is set only when
     * submitOrder gets a response.
     */
    RespPlatOrder payOrder;

    private void payRenewOrder(ReqRenewOrder order) {
        // An invalid order only shows the pls_select_one error, and no dialog opens.
        if (!order.isValid()) {
            Resources res = getResources();
            showErr(res.getString(R.string.pls_select_one));
        } else {

            selectedRenewOrder = order;
            // Cleared for every new renewal, so a wallet payment can only use a reply received for
            // this order.
            payOrder = null;
            showWalletDialog(selectedRenewOrder.getAmount(), new WalletDialog.OnPayListener() {
                @Override
                public void onPay(int plat, String pwd) {
                    // Choosing plat 1 submits the order and then goes to WeChat. Any other plat
                    // pays from the wallet with the stored reply and the password, and does
                    // nothing while no reply has arrived yet.
                    if (plat == 1) {
                        submitOrder(selectedRenewOrder, plat);
                    } else {
                        if (null != payOrder) {
                            payByWallet(payOrder, order.getAmount(), pwd);
                        }

                    }
                }

                @Override
                public void onCancel() {
                    // Cancelling the dialog still submits the order, with plat 2, and the reply
                    // fills payOrder.
                    submitOrder(selectedRenewOrder, 2);
                }
            });


        }
    }

    /**
     * 订单提交
     */
    private void submitOrder(ReqRenewOrder order, int plat) {
        // The same validity check runs again, because submitOrder is also reached from the dialog
        // callbacks.
        if (!order.isValid()) {
            Resources res = getResources();
            showErr(res.getString(R.string.pls_select_one));
        } else {
            if (plat == 1) {
                showProgressDialog();
            }
            // Plat 1 maps to pay_plat 1 and pay_manner 1, and any other value maps to 3 and 5. For
            // example, plat 2 sends 3 and 5. The same pair is also passed to the API call.
            order.setPay_plat(plat == 1 ? 1 : 3);
            order.setPay_manner(plat == 1 ? 1 : 5);

            subscribeRx(ApiClient.a().a(UserSession.a().s(), UserSession.a().k(),
                    plat == 1 ? 1 : 3, plat == 1 ? 1 : 5,
                    order)
                    .a(RxSchedulers.b())
                    .a(RxSchedulers.f())
                    .e(new RxObserver() {

                        @Override
                        public void onNext(Object o) {
                            handleOrder((RespPlatOrder) o);
                        }

                        void handleOrder(RespPlatOrder resp) {
                            payOrder = resp;
                            // Every reply is stored in payOrder, but only plat 1 starts a payment
                            // right away.
                            if (plat == 1) {
                                // 微信
                                payByWeChat(resp, order.getAmount());
                            } else if (plat == 2){
                                // 钱包

                            }
                            dismissProgressDialog();
                        }

                        @Override
                        public void onError(ExceptionHandle.ResponeThrowable e) {
                            // Error code 10003 shows the local pay_code_error text, and any other
                            // code shows the server's message.
                            if(10003 == e.getErrCode()) {
                                PlatRechargeActivity.this.showToast(PlatRechargeActivity.this.getString(R.string.pay_code_error));
                            } else {
                                PlatRechargeActivity.this.showToast(e.getErrCodeMessage());
                            }
                            PlatRechargeActivity.this.dismissProgressDialog();
                            // For a wallet submission, the open wallet dialog is also told about
                            // the failure through its c().
                            if (plat == 2  && mWalletDialog != null) {
                                mWalletDialog.c();
                            }
                        }
                    }));
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().a(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().c(this);
    }

    @Subscribe
    public void refresh(RefreshPlatDevsEvent action) {
        // Each delivered RefreshPlatDevsEvent leaves select mode and reloads the first page.
        reloadData();
    }

    /**
     * 支付软件包
     *
     * @param order 订单
     */
    private void payByWeChat(RespPlatOrder order, long amount) {
        // 是否需要刷新数据
        needRefresh = true;
        // The payer is built with 1 for WeChat. The PayManager calls record the source, amount,
        // order id and this screen's tag before the wx_pay data is handed over.
        QuavivioPayer quavivioPayer = new QuavivioPayer(this, 1);

        PayManager.a().a(IQuavivioPay.ORDER_FROM.FROM_RECHARGE_PLATFORM_DEVICES);
        PayManager.a().a(amount);
        PayManager.a().b(order.getData().getOrder_id());
        PayManager.a().a(FROM_PLAT_RECHARGE_KEY);
        quavivioPayer.a(order.getData().getWx_pay());
    }


    private void payByWallet(RespPlatOrder order, long amount, String pwd) {
        // 是否需要刷新数据
        needRefresh = true;
        // The payer is built with 3 for the wallet, and the same PayManager details are recorded
        // first.
        QuavivioPayer quavivioPayer = new QuavivioPayer(this, 3);

        PayManager.a().a(IQuavivioPay.ORDER_FROM.FROM_RECHARGE_PLATFORM_DEVICES);
        PayManager.a().a(amount);
        PayManager.a().b(order.getData().getOrder_id());
        PayManager.a().a(FROM_PLAT_RECHARGE_KEY);

        // When the token's usertype is 99, the device phone is sent, and otherwise the user's
        // phone is sent, along with the order id, password and amount.
        quavivioPayer.a(this, order.getData().getOrder_id(), 99 == AllOnlineApp.sToken.usertype ? AllOnlineApp.mDevicePhone : AllOnlineApp.mPhone, pwd, amount);
    }

    private void loadDevices(int offset, int limitNum) {

        subscribeRx(ApiClient.a().b(UserSession.a().s(), UserSession.a().k(),
                offset, limitNum)
                .a(RxSchedulers.b())
                .a(RxSchedulers.f())
                .e(new RxObserver(null) {

                    @Override
                    public void onNext(Object o) {
                        handleDevices((RespPlatDevList) o);
                    }

                    void handleDevices(RespPlatDevList resp) {
                        // The spinner and progress dialog close before the data is checked, so a
                        // reply with null data still ends the refresh and leaves the list as it
                        // was.
                        finishRefresh();
                        if (null != resp.getData()) {
                            boolean reset = false;
                            // A first page goes to the adapter's a() and restarts nextOffset at 0.
                            // Later pages go to b().
                            if (offset == 0) {
                                deviceAdapter.a(resp.getData());
                                nextOffset = 0;
                                reset = true;
                            } else {
                                deviceAdapter.b(resp.getData());
                            }
                            // The current tab filter is applied again after every page, with reset
                            // true only for the first page.
                            deviceAdapter.a(expireTab.isSelected(),
                                    notExpireTab.isSelected(), reset);
                            nextOffset += resp.getData().size();
                            updateEmptyState(resp.getData().isEmpty());
                        }
                    }

                    @Override
                    public void onError(ExceptionHandle.ResponeThrowable e) {
                        // Only a failed first page resets the offset and the empty state. A failed
                        // later page keeps what is already shown, so pulling up retries the same
                        // offset.
                        if (offset == 0) {
                            updateEmptyState(true);
                            nextOffset = 0;
                        }
                        showToast(e.getErrCodeMessage());
                        finishRefresh();
                    }
                }));
    }

    private void finishRefresh() {
        // onRefreshComplete is called only while a pull gesture is refreshing, but the progress
        // dialog is dismissed every time.
        if (refreshList.isRefreshing()) {
            refreshList.onRefreshComplete();
        }
        dismissProgressDialog();
    }
}
