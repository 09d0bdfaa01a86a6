/*
 * Shows the renewal card of one device and lets the user renew it by WeChat or from the wallet.
 * The device comes from the intent, with the detailed record taking priority over the plain one,
 * and the card is looked up by the device's phone number. Card info is fetched again on every
 * resume, so the screen shows the current state after returning from a payment. Whether renewal is
 * offered depends on the card's combo id and status. A payment first creates a renewal order on
 * the server and then hands it to the payer.
 */
package com.quavivio.app.all.ui.cardRecharge;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.R;
import com.quavivio.app.all.UserSession;
import com.quavivio.app.all.data.ApiClient;
import com.quavivio.app.all.data.ExceptionHandle;
import com.quavivio.app.all.data.RxObserver;
import com.quavivio.app.all.data.RxSchedulers;
import com.quavivio.app.all.model.bean.DeviceDetailInfo;
import com.quavivio.app.all.model.bean.DeviceInfo;
import com.quavivio.app.all.model.response.RenewWlCard;
import com.quavivio.app.all.model.response.RespRenewWlCard;
import com.quavivio.app.all.model.response.RespWLCardInfo;
import com.quavivio.app.all.model.response.WLCardInfo;
import com.quavivio.app.all.ui.base.BaseActivity;
import com.quavivio.app.all.ui.wallet.WalletDialog;
import com.quavivio.app.all.util.PriceUtils;
import com.quavivio.app.all.widget.MyActionbar;
import com.quavivio.app.pay.QuavivioPayer;
import com.quavivio.app.pay.IQuavivioPay;
import com.quavivio.app.pay.PayManager;

import java.util.ArrayList;

public class CardSingleRechargeActivity extends BaseActivity {

    private DeviceDetailInfo deviceDetail;
    private DeviceInfo deviceInfo;

    private TextView devNameText;
    private TextView cardTimeText;
    private TextView cardPriceText;
    private TextView reasonText;
    private TextView rechargeText;

    /**
     * The first card returned for the device's phone. It stays null until a response brings at
     * least one card.
     */
    private WLCardInfo cardInfo;

    /**
     * The renewal order last created for the open wallet dialog. It is reset to null whenever the
     * dialog opens.
     */
    RespRenewWlCard renewResponse;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        deviceDetail = (DeviceDetailInfo) getIntent().getSerializableExtra("device_data");
        deviceInfo = (DeviceInfo) getIntent().getSerializableExtra("ARG_PARAM_DEVICE");

        setContentView(R.layout.activity_single_card_recharge);
        initViews();
    }

    /**
     * Reloads on every resume, including the first one after onCreate, so the card state is
     * refreshed after a payment screen closes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadCardInfo();
    }

    private void initViews() {
        MyActionbar actionBar = findViewById(R.id.mineActionbar);
        actionBar.initActionbar(true, R.string.card_recharge, 0, 0);

        devNameText = findViewById(R.id.textViewDevName);
        cardTimeText = findViewById(R.id.textViewCardTime);
        cardPriceText = findViewById(R.id.textViewCardPrice);
        reasonText = findViewById(R.id.textViewReason);
        rechargeText = findViewById(R.id.textViewRecharge);
        rechargeText.setOnClickListener(v -> showRechargeOptions());
    }

    /**
     * The detailed record wins over the plain one. The result is null when neither extra was
     * passed, and then loading and paying are skipped.
     */
    private String getDevicePhone() {
        if (deviceDetail != null) {
            return deviceDetail.getPhone();
        } else if (deviceInfo != null) {
            return deviceInfo.getPhone();
        }
        return null;
    }

    private String getDeviceName() {
        if (deviceDetail != null) {
            return deviceDetail.getName();
        } else if (deviceInfo != null) {
            return deviceInfo.getName();
        }
        return null;
    }

    /**
     * Does nothing without a device phone. The device name is shown before the request, and an
     * error toast shows the code and message.
     */
    private void loadCardInfo() {
        if (getDevicePhone() != null) {
            showProgressDialog();

            devNameText.setText(getString(R.string.dev_name, getDeviceName()));

            subscribeRx(ApiClient.getInstance().getWlCardInfo(UserSession.getInstance().getClientParam(), AllOnlineApp.sAccount, AllOnlineApp.sTarget,
                    AllOnlineApp.sToken.access_token, getDevicePhone())
                    .compose(RxSchedulers.applySchedulers()).compose(RxSchedulers.handleResponse())
                    .subscribeWith(new RxObserver() {
                        @Override
                        public void onNext(Object o) {
                            handleCardInfo((RespWLCardInfo) o);
                        }

                        @Override
                        public void onHttpError(ExceptionHandle.ResponeThrowable ex) {
                            dismissProgressDialog();
                            showToast(ex.getErrCode() + "," + ex.getErrCodeMessage());
                        }

                        public void handleCardInfo(RespWLCardInfo card_info) {
                            dismissProgressDialog();
                            if (card_info != null && card_info.getData() != null) {
                                ArrayList<WLCardInfo> cards = card_info.getData().card_info;
                                if (cards != null && cards.size() > 0) {
                                    // Only the first card in the list is used. An empty list
                                    // leaves the previous labels and state unchanged.
                                    cardInfo = cards.get(0);
                                    cardTimeText.setText(getString(R.string.card_time, cardInfo.getC_out_time()));
                                    cardPriceText.setText(getString(R.string.card_price, PriceUtils.formatYuan(cardInfo.getPrice(), 2)));

                                    updateRechargeState();
                                }
                            }
                        }
                    }));
        }
    }

    /**
     * Renewal is offered only when combo id is non-zero and status is 3 or 4. Otherwise a reason
     * is shown: combo id 1 gets the combo message and any other value the general one. Combo id 1
     * with status 2 gives the combo message, and combo id 0 gives the general one.
     */
    private void updateRechargeState() {
        if (cardInfo != null) {
            if (cardInfo.getCombo_id() != 0 && (cardInfo.getCard_status() == 3 || cardInfo.getCard_status() == 4)) {
                rechargeText.setVisibility(View.VISIBLE);
                reasonText.setText("");
            } else {
                rechargeText.setVisibility(View.GONE);
                if (cardInfo.getCombo_id() == 1) {
                    reasonText.setText(R.string.combo_card_can_not_recharge);
                } else {
                    reasonText.setText(R.string.card_can_not_recharge);
                }
            }
        }
    }

    /**
     * The price shown in the dialog is the card's price, and the stored order is cleared so that a
     * wallet payment cannot use an order from an earlier dialog.
     */
    private void showRechargeOptions() {
        if (getDevicePhone() != null && cardInfo != null) {
            renewResponse = null;
            showWalletDialog(cardInfo.getPrice(), new WalletDialog.OnPayListener() {
                @Override
                public void onPay(int payWay, String password) {
                    // Pay way 1 creates a WeChat order and pays it. Other ways pay the order that
                    // onCreateOrder stored, and do nothing if it has not arrived yet or came
                    // without data.
                    if (payWay == 1) {
                        submitRecharge(payWay);
                    } else if (renewResponse != null && renewResponse.getData() != null) {
                        startQuavivioPay(renewResponse.getData(), cardInfo.getPrice(), password);
                    }
                }

                @Override
                public void onCreateOrder() {
                    submitRecharge(2);
                }
            });
        }
    }

    /**
     * Creates a renewal order for this card's number. Type 1 sends 1 and 1 for the two mode
     * arguments and shows progress, and any other type sends 3 and 5 with no progress dialog.
     */
    private void submitRecharge(int type) {
        if (getDevicePhone() != null && cardInfo != null) {

            if (type == 1) {
                showProgressDialog();
            }
            subscribeRx(ApiClient.getInstance().renewWlCard(UserSession.getInstance().getClientParam(), AllOnlineApp.sAccount, AllOnlineApp.sTarget,
                    AllOnlineApp.sToken.access_token, "app", (type == 1) ? 1 : 3, (type == 1) ? 1 : 5,
                    cardInfo.getMsisdn()).compose(RxSchedulers.applySchedulers()).compose(RxSchedulers.handleResponse())
                    .subscribeWith(new RxObserver() {
                        @Override
                        public void onNext(Object o) {
                            handleRenewResponse((RespRenewWlCard) o);
                        }

                        @Override
                        public void onHttpError(ExceptionHandle.ResponeThrowable ex) {
                            dismissProgressDialog();
                            // Error code 10003 gets its own pay-code message. On the wallet path
                            // the dialog's password is also cleared.
                            if (ex.getErrCode() == 10003) {
                                showToast(getString(R.string.pay_code_error));
                            } else {
                                showToast(ex.getErrCodeMessage());
                            }
                            if (type == 2 && mWalletDialog != null) {
                                mWalletDialog.clearPassword();
                            }
                        }

                        public void handleRenewResponse(RespRenewWlCard response) {
                            // The response is stored even if it has no data; onPay then pays
                            // nothing.
                            renewResponse = response;
                            dismissProgressDialog();
                            if (response != null && response.getData() != null) {
                                if (type == 1) {
                                    startWechatPay(response.getData(), cardInfo.getPrice());
                                } else if (type == 2) {

                                }
                            }
                        }
                    }));
        }
    }

    /**
     * Sets the order source, amount and order id on the PayManager singleton before starting
     * WeChat payment. No refresh flag is needed, because onResume always reloads.
     */
    private void startWechatPay(RenewWlCard card, long totalPrice) {
        QuavivioPayer cp_wechat = new QuavivioPayer(CardSingleRechargeActivity.this, 1);
        PayManager.getInstance().setOrderFrom(IQuavivioPay.ORDER_FROM.FROM_RECHARGE_PLATFORM_DEVICES);
        PayManager.getInstance().setAmount(totalPrice);
        PayManager.getInstance().setOrderId(card.getOrder_id());
        cp_wechat.payByWechat(card.getWx_pay());
    }

    /**
     * Pays the stored order from the wallet. The phone passed is the device phone for user type 99
     * and the account phone otherwise.
     */
    private void startQuavivioPay(RenewWlCard card, long totalPrice, String pwd) {
        QuavivioPayer cp_coomixpay = new QuavivioPayer(CardSingleRechargeActivity.this, 3);
        PayManager.getInstance().setOrderFrom(IQuavivioPay.ORDER_FROM.FROM_RECHARGE_PLATFORM_DEVICES);
        PayManager.getInstance().setAmount(totalPrice);
        PayManager.getInstance().setOrderId(card.getOrder_id());
        cp_coomixpay.payByWallet(CardSingleRechargeActivity.this, card.getOrder_id(), 99 == AllOnlineApp.sToken.usertype ? AllOnlineApp.mDevicePhone : AllOnlineApp.mPhone, pwd, totalPrice);
    }

}
