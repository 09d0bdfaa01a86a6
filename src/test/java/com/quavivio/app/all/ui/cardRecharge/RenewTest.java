/*
 * Robolectric tests that sign in and drive the card and platform renewal screens. They read list
 * rows by binding each adapter position into a new view holder, and they toggle the expiry filter
 * and select-all and check the totals. Finally they inspect the order recorded by the server's
 * wallet, which stays unpaid because WeChat is not installed or the wallet payment ends unpaid.
 */
package com.quavivio.app.all.ui.cardRecharge;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshRecyclerView;
import com.quavivio.app.all.AppDriver;
import com.quavivio.app.all.R;
import com.quavivio.app.all.StandInTest;
import com.quavivio.app.all.model.bean.DeviceDetailInfo;
import com.quavivio.app.all.model.bean.DeviceInfo;
import com.quavivio.app.newbusiness.ui.platformRecharge.PlatRechargeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.server.StandInServer;
import standin.server.WalletPaths;

import static com.quavivio.app.newbusiness.ui.wallet.WalletTest.signIn;
import static com.quavivio.app.newbusiness.ui.wallet.WalletTest.toast;
import static com.quavivio.app.newbusiness.ui.wallet.WalletTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Renewing devices' SIM cards and platform service: lists, filter, multi-select, an order, and payment that stays unpaid. */
@RunWith(RobolectricTestRunner.class)
public class RenewTest extends StandInTest {

    private static RecyclerView list(Activity a) {
        // The RecyclerView sits inside the pull-to-refresh wrapper and is reached through
        // getRefreshableView.
        return ((PullToRefreshRecyclerView) a.findViewById(R.id.recycler_view_wrap)).getRefreshableView();
    }

    /** The first text of each row shown. */
    private static List<String> rows(Activity a) throws Exception {
        // One step first lets pending UI work reach the adapter before rows are read.
        AppDriver.step();
        RecyclerView list = list(a);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Each position is bound into a freshly created holder of view type 0 rather than read
            // from laid-out children, so off-screen rows count too. Every row must therefore have
            // a renew_name TextView in that layout.
            RecyclerView.ViewHolder h = list.getAdapter().createViewHolder(list, 0);
            list.getAdapter().bindViewHolder(h, i);
            names.add(((TextView) h.itemView.findViewById(R.id.renew_name)).getText().toString());
        }
        return names;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static View dialog() {
        // Dialog views live in the dialog window's decor view, not the activity's, so the pay
        // buttons are looked up here in whichever dialog was shown last.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @Test
    public void cardsFilterSelectAndRenewUnpaid() throws Exception {
        signIn("zhangsan", "123456");
        CardRechargeActivity cards = AppDriver.start(CardRechargeActivity.class, null).get();
        // The first load shows two of the four cards. One tap on textViewNotExpire switches to the
        // other two, and a second tap clears the filter.
        waitFor(() -> list(cards).getAdapter().getItemCount() == 2);
        assertEquals(Arrays.asList("张三的轿车  13900000201", "一队-粤B3101  13700000211"), rows(cards)); // expired
        cards.findViewById(R.id.textViewNotExpire).performClick();
        assertEquals(Arrays.asList("张三的货车  13900000202", "一队-粤B3102  13700000212"), rows(cards));
        cards.findViewById(R.id.textViewNotExpire).performClick(); // no filter
        assertEquals(4, rows(cards).size());

        // Pressing renew with nothing selected only shows the select-one toast.
        cards.findViewById(R.id.btnRecharge).performClick();
        waitFor(() -> cards.getString(R.string.pls_select_one).equals(toast()));
        cards.findViewById(R.id.actionbar_right_text).performClick(); // select
        assertEquals(View.VISIBLE, cards.findViewById(R.id.bottom_layout).getVisibility());
        cards.findViewById(R.id.cbSelectAll).performClick();
        // Selecting all four cards gives ¥132.00 and "续费(4)", and the order records the same total
        // as 13200 in hundredths.
        assertEquals("¥132.00", text(cards, R.id.tvTotalRMB));
        assertEquals("续费(4)", text(cards, R.id.btnRecharge));
        Thread.sleep(1000); // the button takes one tap a second
        cards.findViewById(R.id.btnRecharge).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        dialog().findViewById(R.id.wallet_pay_wechat).performClick();
        // No WeChat app is present, so paying by WeChat ends at the not-installed toast, after the
        // order has been made.
        waitFor(() -> cards.getString(R.string.pay_wechat_not_installed).equals(toast()));
        WalletPaths.Order order = server.wallet.lastOrder();
        // The order carries all four selected card numbers in this sequence.
        assertEquals(Arrays.asList("13900000201", "13900000202", "13700000211", "13700000212"), order.items);
        assertEquals(13200, order.amount);
        assertFalse(order.paid);
    }

    @Test
    public void oneCardPaidFromTheWalletStaysUnpaid() throws Exception {
        signIn("zhangsan", "123456");
        // A device passed as DeviceInfo under ARG_PARAM_DEVICE is a bundled card, so the screen
        // shows the cannot-recharge reason instead of a price.
        CardSingleRechargeActivity bundled = AppDriver.start(CardSingleRechargeActivity.class,
                new Intent().putExtra("ARG_PARAM_DEVICE", new DeviceInfo("张三的摩托", "13900000203"))).get();
        waitFor(() -> !text(bundled, R.id.textViewReason).isEmpty());
        assertEquals(bundled.getString(R.string.combo_card_can_not_recharge), text(bundled, R.id.textViewReason));

        CardSingleRechargeActivity card = AppDriver.start(CardSingleRechargeActivity.class,
                new Intent().putExtra("device_data", new DeviceDetailInfo("张三的轿车", "13900000201"))).get();
        waitFor(() -> card.findViewById(R.id.textViewRecharge).getVisibility() == View.VISIBLE);
        assertEquals("设备：张三的轿车", text(card, R.id.textViewDevName));
        assertEquals("续费价格：¥30.00", text(card, R.id.textViewCardPrice));
        // the server answers the wallet order without its data: the payment pays nothing
        StandInServer.Handler renew = server.handlers.get("/wlcard/renew");
        java.util.concurrent.atomic.AtomicBoolean asked = new java.util.concurrent.atomic.AtomicBoolean();
        // The replacement handler answers with null, so the wallet order comes back without data.
        // The flag shows that the request arrived before the password is entered.
        server.on("/wlcard/renew", p -> {
            asked.set(true);
            return null;
        });
        card.findViewById(R.id.textViewRecharge).performClick();
        dialog().findViewById(R.id.wallet_pay_wallet).performClick();
        waitFor(asked::get);
        AppDriver.step();
        // enter types the password into the wallet dialog and confirms. The dialog must close even
        // though there was nothing to pay.
        AppDriver.enter(dialog(), R.id.wallet_pay_confirm, R.id.wallet_pay_password, "135790");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The real handler is restored, so the retries below create real orders.
        server.on("/wlcard/renew", renew);
        // Each attempt is a password and its expected toast: a wrong code gets the code-error
        // message, and the right code gets the unpaid message.
        String[][] tries = {{"000000", card.getString(R.string.pay_code_error)},
                {"135790", card.getString(R.string.pay_wallet_unpaid)}};
        for (String[] attempt : tries) {
            card.findViewById(R.id.textViewRecharge).performClick();
            // The order count is taken before the wallet choice, so waitFor can see the one order
            // that choice creates.
            int orders = server.wallet.orders.size();
            dialog().findViewById(R.id.wallet_pay_wallet).performClick(); // the order is made meanwhile
            waitFor(() -> server.wallet.orders.size() == orders + 1);
            AppDriver.step();
            AppDriver.enter(dialog(), R.id.wallet_pay_confirm, R.id.wallet_pay_password, attempt[0]);
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            waitFor(() -> attempt[1].equals(toast()));
        }
        // The last order holds only the single card, and it is still unpaid.
        assertEquals(Arrays.asList("13900000201"), server.wallet.lastOrder().items);
        assertFalse(server.wallet.lastOrder().paid);
    }

    @Test
    public void platformRenewalOfSelectedDevicesStaysUnpaid() throws Exception {
        signIn("zhangsan", "123456");
        PlatRechargeActivity plat = AppDriver.start(PlatRechargeActivity.class, null).get();
        // Six devices load, and the first row is read after the adapter fills.
        waitFor(() -> list(plat).getAdapter().getItemCount() == 6);
        assertEquals("张三的轿车  粤B2001", rows(plat).get(0));
        plat.findViewById(R.id.header_option).performClick(); // select
        assertEquals(View.VISIBLE, plat.findViewById(R.id.bottom_layout).getVisibility());
        plat.findViewById(R.id.cbSelectAll).performClick();
        // Select-all over six devices gives ¥360.00, recorded on the order as 36000 in hundredths.
        assertEquals("¥360.00", text(plat, R.id.tvTotalRMB));
        assertEquals("续费(6)", text(plat, R.id.btnRecharge));
        plat.findViewById(R.id.btnRecharge).performClick();
        // The renew press goes straight to WeChat payment and stops at the not-installed toast,
        // leaving an unpaid order for all six devices.
        waitFor(() -> plat.getString(R.string.pay_wechat_not_installed).equals(toast()));
        WalletPaths.Order order = server.wallet.lastOrder();
        assertEquals(6, order.items.size());
        assertEquals(36000, order.amount);
        assertFalse(order.paid);
    }
}
