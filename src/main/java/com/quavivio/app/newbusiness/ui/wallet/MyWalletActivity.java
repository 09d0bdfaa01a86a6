/*
 * Shows the current wallet balance and routes to trade history, withdrawal, recharge and a help
 * page. Each onResume first checks that the community user has WeChat bound. If not, it opens the
 * binding screen and finishes; otherwise it fetches the balance. The last fetched balance is kept
 * in totalBalance and passed to the withdrawal screen.
 */
package com.quavivio.app.newbusiness.ui.wallet;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.AppSession;
import com.quavivio.app.all.R;
import com.quavivio.app.framework.app.Result;
import com.quavivio.app.newbusiness.data.ApiClient;
import com.quavivio.app.newbusiness.data.ApiSubscriber;
import com.quavivio.app.newbusiness.data.ExceptionHandle;
import com.quavivio.app.newbusiness.data.RxSchedulers;
import com.quavivio.app.newbusiness.model.response.RespBalance;
import com.quavivio.app.newbusiness.ui.base.BaseActivityY;
import com.quavivio.app.util.StringUtils;

public class MyWalletActivity extends BaseActivityY implements View.OnClickListener {

    public static final String EXTRA_NEED_REFRESH = "need_refresh";
    protected ImageView headerBack;
    protected TextView headerTitle;
    protected TextView headerOption;
    protected ImageView headerOptionIcon;

    protected TextView balanceText;
    protected TextView chargeButton;
    protected TextView withdrawButton;
    protected TextView helpText;

    /**
     * Last balance received from the server; it stays 0 until the first response, and that is the
     * value withdrawal receives if it is opened earlier.
     */
    private long totalBalance;
    /**
     * Set in onDestroy and checked by loadBalance; volatile makes the write visible to reads on
     * other threads.
     */
    private volatile boolean destroyed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_wallet);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A false result means the screen is already finishing, so no balance request is made.
        if (cancelToast()) loadBalance();
    }

    /**
     * Returns true only when WeChat is bound. Otherwise it starts BindWechatActivity, finishes
     * this screen and returns false.
     */
    private boolean cancelToast() {

        if (!AllOnlineApp.getCommunityUser().isWechatBinded()) {
            Intent intent = new Intent(this, BindWechatActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            startActivity(intent);
            finish();
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // Clicks that isRapidClick flags are ignored before any navigation.
        if (isRapidClick()) return;
        switch (v.getId()) {
            case R.id.header_back:
                onBackPressed();
                break;
            // Both the text and the icon open the same trade history screen.
            case R.id.header_option:
            case R.id.header_option_icon:
                {
                    Intent intent = new Intent(MyWalletActivity.this, TradeHistoryActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    startActivity(intent);
                    break;
            }

            case R.id.btnWithdraw:
                {
                    Intent intent = new Intent(MyWalletActivity.this, WithdrawActivity.class);
                    // The withdrawal screen receives the balance under the key "total_balance".
                    intent.putExtra("total_balance", totalBalance);
                    intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    startActivity(intent);
                    break;
            }
            case R.id.btnCharge:
                {
                    Intent intent = new Intent(MyWalletActivity.this, RechargeActivity.class);
                    // Marks the recharge screen as opened from the wallet.
                    intent.putExtra("from", "from_my_wallet");
                    intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    startActivity(intent);
                    break;
            }
            case R.id.tvHelp:
                StringUtils.openUrl(this, getString(R.string.help), "https://help.example/redpacket-help/index.html");
                break;
        }

    }

    private void initViews() {
        //--------headerTitle--------//
        headerBack = (ImageView) findViewById(R.id.header_back);
        headerTitle = (TextView) findViewById(R.id.header_title);

        headerOption = (TextView) findViewById(R.id.header_option);
        headerOptionIcon = (ImageView) findViewById(R.id.header_option_icon);
        chargeButton = (TextView) findViewById(R.id.btnCharge);
        withdrawButton = (TextView) findViewById(R.id.btnWithdraw);
        helpText = (TextView) findViewById(R.id.tvHelp);

        headerBack.setOnClickListener(this);
        headerOption.setOnClickListener(this);
        headerOptionIcon.setOnClickListener(this);
        withdrawButton.setOnClickListener(this);
        chargeButton.setOnClickListener(this);
        helpText.setOnClickListener(this);

        headerTitle.setText(getString(R.string.mine_item_title_money));
        headerOption.setText(getString(R.string.my_money_trade_history));

        balanceText = (TextView) findViewById(R.id.tvBalance);
        // The balance figure uses a custom font loaded from the app assets.
        final Typeface fontType = Typeface.createFromAsset(getAssets(), "garroria.ttf");
        balanceText.setTypeface(fontType);

        // Only a config value of 1 shows recharge; INVISIBLE keeps the button's space in the
        // layout.
        if (AllOnlineApp.getAppConfig().getRecharge_show_onoff() == 1) {
            chargeButton.setVisibility(View.VISIBLE);
        } else {
            chargeButton.setVisibility(View.INVISIBLE);
        }
    }

    private void setBalance(long balance) {
        totalBalance = balance;
        // Stores the raw value for withdrawal and displays the money unit, a space and the amount
        // formatted to two decimals.
        balanceText.setText(getString(R.string.money_unit) + " " + StringUtils.formatAmount(balance, 2));
    }

    private void loadBalance() {
        if (destroyed) return;
        addDisposable(ApiClient.getInstance()
                .getBalance(AppSession.getInstance().getToken())
                .compose(RxSchedulers.applySchedulers())
                .compose(RxSchedulers.handleResponse())
                .subscribeWith(new ApiSubscriber<RespBalance>(this) {

                    @Override
                    public void onNext(RespBalance data) {
                        setBalance(data.getData().getBalance());
                        // Withdrawal is enabled only after a balance has arrived.
                        withdrawButton.setEnabled(true);
                    }

                    @Override
                    public void onFailure(ExceptionHandle.ResponeThrowable e) {
                        // On failure only a toast is shown, and the displayed balance and
                        // totalBalance keep their previous values.
                        showToast(e.getErrCodeMessage());
                    }
                }));
    }

    private void syncAccount(final Context context) {
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                final Result result = AllOnlineApp.mApiClient.syncUserInfo(AllOnlineApp.sToken.access_token,
                        AllOnlineApp.channelId(context),
                        AllOnlineApp.sAccount);
                if (result != null && result.success && cancelToast()) {
                    loadBalance();
                }
            }
        };

        new Thread(runnable).start();
    }

    @Override
    protected void onDestroy() {
        // The flag is set before the base class tears down, so later loadBalance calls return
        // early.
        destroyed = true;
        super.onDestroy();
    }

}
