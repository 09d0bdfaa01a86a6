/*
 * Dialog for choosing how to pay an amount, shown with two decimals. WeChat closes the dialog and
 * reports it with no password. Wallet shows the password row and asks the listener for an order.
 * Confirm checks that the password is not empty, closes the dialog and reports the wallet with
 * that password.
 */
package com.quavivio.app.all.ui.wallet;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quavivio.app.all.R;
import com.quavivio.app.util.StringUtils;

/**
 * Asks how to pay an amount: by WeChat at once, or from the wallet. Choosing the wallet has the
 * order made (onCreateOrder) while the user types the payment password; confirming then pays it.
 */
public class WalletDialog extends Dialog {
    public static final int PAY_WECHAT = 1;
    public static final int PAY_WALLET = 2;

    public interface OnPayListener {
        /** Pay the order by the way chosen; the password is the wallet's (null for WeChat). */
        void onPay(int payWay, String password);

        /** The user chose the wallet: make the order it will pay. */
        void onCreateOrder();
    }

    private final EditText passwordEdit;

    public WalletDialog(Context context, long amount, final OnPayListener listener) {
        super(context);
        setContentView(R.layout.dialog_wallet_pay);
        setTitle(R.string.pay_choose_way);
        ((TextView) findViewById(R.id.wallet_pay_amount)).setText(
                context.getString(R.string.amount_yuan, StringUtils.formatAmount(amount, 2)));
        passwordEdit = (EditText) findViewById(R.id.wallet_pay_password);
        final View walletRow = findViewById(R.id.wallet_pay_password_row);
        findViewById(R.id.wallet_pay_wechat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is closed before the listener runs, so the listener can open another
                // screen or dialog.
                dismiss();
                listener.onPay(PAY_WECHAT, null);
            }
        });
        findViewById(R.id.wallet_pay_wallet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is called on every tap of the wallet button; the row is only made
                // visible.
                walletRow.setVisibility(View.VISIBLE);
                listener.onCreateOrder();
            }
        });
        findViewById(R.id.wallet_pay_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = passwordEdit.getText().toString();
                // An empty password shows an error on the field and keeps the dialog open; onPay
                // is not called.
                if (password.isEmpty()) {
                    passwordEdit.setError(getContext().getString(R.string.pay_password_empty));
                    return;
                }
                dismiss();
                listener.onPay(PAY_WALLET, password);
            }
        });
    }

    /** Empties the password field (after the wallet order failed). */
    public void clearPassword() {
        // Lets the caller keep the dialog open for another try without reopening it.
        passwordEdit.setText("");
    }
}
