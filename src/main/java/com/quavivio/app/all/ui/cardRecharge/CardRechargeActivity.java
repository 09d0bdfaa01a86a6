/*
 * Lists the account's cards that can be renewed and pays for renewals of one card or a selected
 * batch, by WeChat or from the wallet. On create, the expiry query supplies the distribute value,
 * and only then is the first page of records loaded with it. Pull-to-refresh loads more pages, and
 * the two filter tabs narrow the list in the adapter. Selection mode adds a bottom bar with a
 * running total. A payment first creates a renewal order on the server and then hands it to the
 * payer. Starting a payment sets a flag, so the list reloads when the activity resumes.
 */
package com.quavivio.app.all.ui.cardRecharge;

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
import com.quavivio.app.all.UserSession;
import com.quavivio.app.all.data.ApiClient;
import com.quavivio.app.all.data.ExceptionHandle;
import com.quavivio.app.all.data.RxObserver;
import com.quavivio.app.all.data.RxSchedulers;
import com.quavivio.app.all.manager.ThemeManager;
import com.quavivio.app.newbusiness.model.event.RefreshPlatDevsEvent;
import com.quavivio.app.all.model.response.RenewWlCard;
import com.quavivio.app.all.model.response.RespRenewWlCard;
import com.quavivio.app.all.model.response.RespWLCardExpire;
import com.quavivio.app.all.model.response.RespWLCardRecharge;
import com.quavivio.app.all.model.response.WLCardRecharge;
import com.quavivio.app.all.ui.base.BaseActivity;
import com.quavivio.app.all.ui.wallet.WalletDialog;
import com.quavivio.app.util.AnimUtils;
import com.quavivio.app.all.util.PriceUtils;
import com.quavivio.app.all.util.ViewUtils;
import com.quavivio.app.util.ListViewStyles;
import com.quavivio.app.all.widget.MyActionbar;
import com.quavivio.app.pay.QuavivioPayer;
import com.quavivio.app.pay.IQuavivioPay;
import com.quavivio.app.pay.PayManager;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshRecyclerView;
import com.jakewharton.rxbinding2.view.RxView;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class CardRechargeActivity extends BaseActivity {

    private MyActionbar actionBar;

    private View topBar;
    private TextView expireText;
    private TextView notExpireText;

    private View bottomLayout;
    private CheckBox selectAllBox;
    private TextView totalText;
    private Button rechargeButton;

    private View contentLayout;
    private View emptyLayout;
    private TextView emptyText;
    private PullToRefreshRecyclerView recyclerWrap;
    private RecyclerView recyclerView;
    private RechargeAdapter adapter;

    /**
     * Number of records loaded so far, which is also the offset the next pull-up page starts from.
     */
    private int offset = 0;
    private final static int pageSize = 20;
    /**
     * Set when a payment is started, so that onResume reloads the first page after the payment
     * screen returns.
     */
    private boolean needsRefresh = false;
    private boolean editMode = false;
    /**
     * Sum of the prices of the records being paid for. It is recomputed in both confirmRecharge
     * and submitRecharge.
     */
    long totalPrice = 0;

    /**
     * The records in the current payment, either the adapter's selection or the single item that
     * was clicked.
     */
    ArrayList<WLCardRecharge> selectedRecharges;

    /**
     * The renewal order last created for the current dialog. Wallet payment reads it, and it is
     * reset to null each time a dialog opens.
     */
    RespRenewWlCard renewResponse;

    /**
     * Value taken from the expiry response and passed to every record query. It stays null if the
     * expiry query fails.
     */
    private String distribute;

    /**
     * Records are not loaded here directly, because loadExpireInfo must first obtain distribute
     * and then loads the first page itself.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_recharge);
        initViews();
        loadExpireInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (needsRefresh) {
            refreshData();
        }
    }

    /**
     * Leaves selection mode before reloading, because the first page replaces the adapter's data
     * and any old selection would be stale.
     */
    private void refreshData() {
        needsRefresh = false;
        if (editMode) {
            toggleEditMode();
        }
        loadRecords(0, pageSize);
    }

    /**
     * The price is formatted with two decimals into the amount_yuan template.
     */
    private void updateTotalPrice(long price) {
        String totalPriceText = String.format(getString(R.string.amount_yuan), PriceUtils.formatYuan(price, 2));
        totalText.setText(totalPriceText);
    }

    /**
     * The selected count is added in brackets only when it is non-zero. With 3 selected the label
     * ends in "(3)", and with 0 it is the bare renew label.
     */
    private void updateRechargeButton(int selectedCount) {
        String selectedString = selectedCount == 0 ? "" : "(" + selectedCount + ")";
        rechargeButton.setText(getString(R.string.btn_renew) + selectedString);
    }

    private void initViews() {
        actionBar = findViewById(R.id.mineActionbar);
        actionBar.initActionbar(true, R.string.card_recharge, R.string.select, 0);
        actionBar.setRightTextClickListener(v -> toggleEditMode());

        topBar = findViewById(R.id.topBar);
        expireText = findViewById(R.id.textViewExpire);
        expireText.setSelected(true);
        updateFilterStyle(expireText);
        // The two tabs exclude each other. Tapping the active tab turns it off, so both can be
        // off. The adapter is then refiltered with reset set to true.
        expireText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expireText.setSelected(!expireText.isSelected());
                notExpireText.setSelected(false);
                updateFilterStyle(expireText);
                updateFilterStyle(notExpireText);
                adapter.applyFilter(expireText.isSelected(), notExpireText.isSelected(), true);
            }
        });
        notExpireText = findViewById(R.id.textViewNotExpire);
        notExpireText.setSelected(false);
        updateFilterStyle(notExpireText);
        // Mirrors the expire tab: it switches the not-expired filter and always clears the expire
        // filter.
        notExpireText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expireText.setSelected(false);
                notExpireText.setSelected(!notExpireText.isSelected());
                updateFilterStyle(expireText);
                updateFilterStyle(notExpireText);
                adapter.applyFilter(expireText.isSelected(), notExpireText.isSelected(), true);
            }
        });

        bottomLayout = findViewById(R.id.bottom_layout);
        selectAllBox = findViewById(R.id.cbSelectAll);
        // Checking or unchecking the box selects or clears every record through the adapter. The
        // adapter then reports the new total through the selection listener.
        selectAllBox.setOnCheckedChangeListener((buttonView, isChecked) -> adapter.selectAll(isChecked));
        totalText = findViewById(R.id.tvTotalRMB);
        updateTotalPrice(0);
        rechargeButton = findViewById(R.id.btnRecharge);
        // Ignore repeated clicks within one second
        RxView.clicks(rechargeButton).throttleFirst(1, TimeUnit.SECONDS).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(ignored -> confirmRecharge(adapter.getSelected()));

        contentLayout = findViewById(R.id.content_layout);

        emptyLayout = findViewById(R.id.empty_layout);
        emptyText = findViewById(R.id.empty);
        emptyText.setText(R.string.no_data);

        recyclerWrap = findViewById(R.id.recycler_view_wrap);
        recyclerWrap.setMode(PullToRefreshBase.Mode.BOTH);
        ListViewStyles.setDefaultStyle(recyclerWrap);
        recyclerWrap.setScrollingWhileRefreshingEnabled(true);
        recyclerWrap.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<RecyclerView>() {
            // In selection mode a pull-down only closes the spinner, because reloading page one
            // would replace the data under the current selection.
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<RecyclerView> refreshView) {
                if (!adapter.isSelectMode()) {
                    loadRecords(0, pageSize);
                } else {
                    finishRefreshing();
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<RecyclerView> refreshView) {
                loadRecords(offset, pageSize);
            }
        });
        recyclerView = recyclerWrap.getRefreshableView();
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        adapter = new RechargeAdapter();
        // The adapter reports its selected total and count here, which keeps the bottom bar's
        // total and the button label in step with the checkboxes.
        adapter.setOnSelectionChangeListener(new RechargeAdapter.OnSelectionChangeListener() {
            @Override
            public void onSelectionChanged(long totalPriceYuan, int selectedCount) {
                updateTotalPrice(totalPriceYuan);
                updateRechargeButton(selectedCount);
            }

            @Override
            public void onEmptyChanged(boolean isEmpty) {
                updateEmptyState(isEmpty);
            }
        });
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // Tapping a single item pays for just that record. It is wrapped in a fresh one-element
        // list and does not touch the adapter's selection.
        adapter.setOnItemClickListener(new RechargeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(WLCardRecharge recharge) {
                if (recharge != null) {
                    selectedRecharges = new ArrayList<>();
                    selectedRecharges.add(recharge);
                    confirmRecharge(selectedRecharges);
                }
            }
        });

        rechargeButton.setBackgroundColor(ThemeManager.getInstance().getCurrentTheme().getThemeColor().getColorWhole());
        rechargeButton.setTextColor(ThemeManager.getInstance().getCurrentTheme().getThemeColor().getColorNavibarText());
    }

    /**
     * A selected tab gets the theme's selected background and an unselected one plain white. Null
     * is ignored.
     */
    private void updateFilterStyle(TextView filterText) {
        if (filterText != null) {
            if (filterText.isSelected()) {
                ViewUtils.applyBackground(filterText, ThemeManager.getInstance().getSelectedBackground(this));
            } else {
                filterText.setBackgroundColor(getResources().getColor(R.color.white));
            }
        }
    }

    /**
     * Switches selection mode. The top filter bar is hidden while selecting, and the action bar
     * text switches between select and cancel. The adapter is told the new mode last.
     */
    private void toggleEditMode() {
        editMode = !editMode;
        if (!editMode) {
            topBar.setVisibility(View.VISIBLE);
            actionBar.setRightText(R.string.select);
            // The hide animation and the change to GONE both happen right away. When showing, the
            // bar is made visible and then slides in.
            bottomLayout.setAnimation(AnimUtils.slideOut());
            bottomLayout.setVisibility(View.GONE);
            selectAllBox.setChecked(false);
        } else {
            topBar.setVisibility(View.GONE);
            actionBar.setRightText(R.string.cancel);

            Animation animation = AnimUtils.slideIn();
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    bottomLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            bottomLayout.setVisibility(View.VISIBLE);
            bottomLayout.startAnimation(animation);
        }
        adapter.setSelectMode(editMode);
    }

    /**
     * The empty layout is shown when the adapter holds no records, and the content layout
     * otherwise. Exactly one of the two is visible.
     */
    private void updateEmptyState(boolean isEmpty) {
        emptyLayout.setVisibility(adapter.getData().isEmpty() ? View.VISIBLE : View.GONE);
        contentLayout.setVisibility(adapter.getData().isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Empty or null input only shows the pick-one toast. Otherwise the total is summed and the
     * wallet dialog is opened. For example, two records priced 500 and 300 give a total of 800.
     */
    private void confirmRecharge(ArrayList<WLCardRecharge> data) {
        if (data != null && data.size() > 0) {
            selectedRecharges = data;
            totalPrice = 0;
            // Cleared so that a wallet payment cannot reuse an order created for an earlier
            // dialog.
            renewResponse = null;
            for (WLCardRecharge recharge : selectedRecharges) {
                totalPrice += recharge.getPrice();
            }
            showWalletDialog(totalPrice, new WalletDialog.OnPayListener() {
                @Override
                public void onPay(int payWay, String password) {
                    if (payWay == 1) {
                        submitRecharge(selectedRecharges, payWay);
                    } else if (renewResponse != null && renewResponse.getData() != null) {
                        startQuavivioPay(renewResponse.getData(), totalPrice, password);
                    }
                }

                @Override
                public void onCreateOrder() {
                    // Creates the order ahead of a wallet payment. The resulting response is
                    // stored in renewResponse for onPay.
                    submitRecharge(selectedRecharges, 2);
                }
            });
        } else {
            showToast(getResources().getString(R.string.pls_select_one));
        }
    }

    /**
     * Creates a renewal order on the server for all given records. Type 1 sends 1 and 1 for the
     * two mode arguments, and any other type sends 3 and 5.
     */
    private void submitRecharge(ArrayList<WLCardRecharge> data, int type) {
        if (data != null && data.size() > 0) {
            if (type == 1) {
                // Only the WeChat path shows a progress dialog. The order-creation path runs while
                // the wallet dialog stays open.
                showProgressDialog();
            }
            // The numbers are joined with commas and the total is rebuilt in the same pass. size
            // holds the last index, so no comma follows the last number. Records "a", "b" and "c"
            // give "a,b,c".
            final StringBuilder msisdns = new StringBuilder();
            final int size = data.size() - 1;
            totalPrice = 0;
            for (int i = 0; i <= size; i++) {
                msisdns.append(data.get(i).getMsisdn());
                totalPrice += data.get(i).getPrice();
                if (i != size) {
                    msisdns.append(",");
                }
            }

            subscribeRx(ApiClient.getInstance().renewWlCard(UserSession.getInstance().getClientParam(), AllOnlineApp.sAccount,
                    AllOnlineApp.sTarget, UserSession.getInstance().getAccessToken(), "app",
                    (type == 1) ? 1 : 3,
                    (type == 1) ? 1 : 5,
                    msisdns.toString()).compose(RxSchedulers.applySchedulers()).compose(RxSchedulers.handleResponse())
                    .subscribeWith(new RxObserver() {
                        @Override
                        public void onNext(Object o) {
                            handleRenewResponse((RespRenewWlCard) o);
                        }

                        // The response is stored whatever the type. Only type 1 starts a payment
                        // here, and for type 2 onPay later uses the stored order.
                        public void handleRenewResponse(RespRenewWlCard response) {
                            renewResponse = response;
                            if (type == 1) {
                                startWechatPay(response.getData(), totalPrice);
                            } else if (type == 2) {

                            }
                            dismissProgressDialog();
                        }

                        @Override
                        public void onHttpError(ExceptionHandle.ResponeThrowable ex) {
                            // Error code 10003 gets its own pay-code message. Other errors show
                            // the server's message.
                            if (ex.getErrCode() == 10003) {
                                showToast(getString(R.string.pay_code_error));
                            } else {
                                showToast(ex.getErrCodeMessage());
                            }
                            dismissProgressDialog();
                            // On the wallet path the dialog's password field is cleared, so the
                            // user must enter it again.
                            if (type == 2 && mWalletDialog != null) {
                                mWalletDialog.clearPassword();
                            }
                        }
                    }));
        } else {
            showToast(getResources().getString(R.string.pls_select_one));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Any RefreshPlatDevsEvent leaves selection mode and reloads page one.
     */
    @Subscribe
    public void refresh(RefreshPlatDevsEvent event) {
        refreshData();
    }

    /**
     * The PayManager singleton is given the order source, the amount and the order id before the
     * payer starts, so all three are in place when the payer runs. needsRefresh makes onResume
     * reload afterward.
     */
    private void startWechatPay(RenewWlCard card, long totalPrice) {
        needsRefresh = true;

        QuavivioPayer cp_wechat = new QuavivioPayer(CardRechargeActivity.this, 1);
        PayManager.getInstance().setOrderFrom(IQuavivioPay.ORDER_FROM.FROM_RECHARGE_PLATFORM_DEVICES);
        PayManager.getInstance().setAmount(totalPrice);
        PayManager.getInstance().setOrderId(card.getOrder_id());
        cp_wechat.payByWechat(card.getWx_pay());
    }

    /**
     * Pays from the wallet with the entered password. The phone passed is the device phone for
     * user type 99 and the account phone otherwise.
     */
    private void startQuavivioPay(RenewWlCard card, long totalPrice, String pwd) {
        needsRefresh = true;

        QuavivioPayer cp_coomixpay = new QuavivioPayer(CardRechargeActivity.this, 3);
        PayManager.getInstance().setOrderFrom(IQuavivioPay.ORDER_FROM.FROM_RECHARGE_PLATFORM_DEVICES);
        PayManager.getInstance().setAmount(totalPrice);
        PayManager.getInstance().setOrderId(card.getOrder_id());
        cp_coomixpay.payByWallet(CardRechargeActivity.this, card.getOrder_id(), 99 == AllOnlineApp.sToken.usertype ? AllOnlineApp.mDevicePhone : AllOnlineApp.mPhone, pwd, totalPrice);
    }

    /**
     * Fetches expiry info only to learn distribute. Records are loaded only when the response
     * carries data.
     */
    private void loadExpireInfo(){
        showProgressDialog();

        subscribeRx(ApiClient.getInstance().getWlCardExpire(UserSession.getInstance().getClientParam(), AllOnlineApp.sAccount, AllOnlineApp.sTarget,
                UserSession.getInstance().getAccessToken(), 3, "0-0")
                .compose(RxSchedulers.applySchedulers()).compose(RxSchedulers.handleResponse())
                .subscribeWith(new RxObserver(null) {
                    @Override
                    public void onNext(Object o) {
                        handleExpire((RespWLCardExpire) o);
                    }

                    public void handleExpire(RespWLCardExpire expire) {
                        if (expire != null && expire.getData() != null) {
                            distribute = expire.getData().getDistribute();
                            loadRecords(0, pageSize);
                        }
                    }

                    @Override
                    public void onHttpError(ExceptionHandle.ResponeThrowable ex) {
                        dismissProgressDialog();
                    }
                }));
    }

    /**
     * Loads count records starting at cur_offset. Offset 0 replaces the adapter's data, and any
     * other offset appends to it.
     */
    private void loadRecords(final int cur_offset, int count) {
        showProgressDialog();

        subscribeRx(ApiClient.getInstance().getWlCardRecharge(UserSession.getInstance().getClientParam(), AllOnlineApp.sAccount, AllOnlineApp.sTarget,
                UserSession.getInstance().getAccessToken(), 3, "0-0", cur_offset, count, distribute)
                .compose(RxSchedulers.applySchedulers()).compose(RxSchedulers.handleResponse())
                .subscribeWith(new RxObserver(null) {
                    @Override
                    public void onNext(Object o) {
                        handleRecharge((RespWLCardRecharge) o);
                    }

                    public void handleRecharge(RespWLCardRecharge recharge) {
                        dismissProgressDialog();
                        finishRefreshing();
                        if (recharge.getData() != null) {
                            boolean reset = false;
                            // A first page resets offset to zero before the page size is added. A
                            // page of 20 followed by a page of 15 leaves offset at 35.
                            if (cur_offset == 0) {
                                adapter.setData(recharge.getData().getRecords());
                                offset = 0;
                                reset = true;
                            } else {
                                adapter.addData(recharge.getData().getRecords());
                            }
                            // The current tab filter is applied again to the new data. Only a
                            // first page resets the filtered view.
                            adapter.applyFilter(expireText.isSelected(), notExpireText.isSelected(), reset);
                            offset += recharge.getData().getRecords().size();
                            updateEmptyState(recharge.getData().getRecords().isEmpty());
                        }
                    }

                    @Override
                    public void onHttpError(ExceptionHandle.ResponeThrowable ex) {
                        dismissProgressDialog();
                        // A failed first page counts as empty. A failed later page keeps what is
                        // already shown and leaves offset unchanged.
                        if (cur_offset == 0) {
                            updateEmptyState(true);
                            offset = 0;
                        }
                        finishRefreshing();
                    }
                }));

    }

    /**
     * Closes the pull-to-refresh spinner only if it is running, and always dismisses the progress
     * dialog.
     */
    private void finishRefreshing() {
        if (recyclerWrap.isRefreshing()) {
            recyclerWrap.onRefreshComplete();
        }
        dismissProgressDialog();
    }

}
