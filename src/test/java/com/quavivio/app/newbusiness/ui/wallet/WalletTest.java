/*
 * Robolectric tests that boot the app, reach the wallet through the community tab's left menu and
 * check its screens against the wallet data in server.wallet, which StandInTest provides. Each
 * test goes through signIn, startToTheCommunityTab and walletFromTheMenu, then follows screens
 * with next, which starts the activity the current one asked for, using the intent it asked with.
 * Nothing runs by itself: waitFor calls AppDriver.step until a condition holds. Tests change the
 * server's lists only while holding server.state. The community user is cleared before each start
 * and after each test.
 */
package com.quavivio.app.newbusiness.ui.wallet;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.AppDriver;
import com.quavivio.app.all.R;
import com.quavivio.app.all.StandInTest;
import com.quavivio.app.all.activity.BootActivity;
import com.quavivio.app.all.activity.RechargeBalanceActivity;
import com.quavivio.app.all.activity.TabActionActivity;
import com.quavivio.app.all.activity.TabCommunityActivity;
import com.quavivio.app.all.activity.WithdrawDepositSuccessActivity;
import com.quavivio.app.all.widget.PullToRefreshStickyHeaderList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import standin.server.WalletPaths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The wallet, opened as CommunityMainFragment's left menu opens it after the app started with a remembered
 * account: balance, trade history, recharge, withdrawal.
 */
@RunWith(RobolectricTestRunner.class)
public class WalletTest extends StandInTest {

    @After
    public void leaveTheCommunity() {
        // Clears the user this test logged in, so a later test in the same process does not start
        // from it.
        AllOnlineApp.setCommunityUser(null);
    }

    /** Starts the app with the account remembered and opens the community tab (see startToTheCommunityTab). */
    public static TabCommunityActivity signIn(String account, String password) throws Exception {
        AppDriver.saveAccount(account, password);
        return startToTheCommunityTab();
    }

    /**
     * Starts the app (with no account remembered: the automatic trial), opens the tab host's
     * community tab and waits for the community login it makes.
     */
    public static TabCommunityActivity startToTheCommunityTab() throws Exception {
        // Cleared first, so the wait at the end can pass only on the login this start makes, not
        // on one left from before.
        AllOnlineApp.setCommunityUser(null);
        AppDriver.start(BootActivity.class, null);
        // Runs the app until the boot screen starts TabActionActivity; a null intent means it
        // never started within the limit, and the assert reports that.
        Intent main = AppDriver.runUntilStarted(TabActionActivity.class, 15000);
        assertNotNull(main);
        TabActionActivity host = AppDriver.start(TabActionActivity.class, main).get();
        host.findViewById(R.id.tab_community).performClick();
        TabCommunityActivity tab = AppDriver.start(TabCommunityActivity.class,
                AppDriver.runUntilStarted(TabCommunityActivity.class, 2000)).get();
        waitFor(() -> AllOnlineApp.getCommunityUser().isLogin());
        return tab;
    }

    /** The wallet, opened from the community tab's left menu. */
    private static Intent walletFromTheMenu(TabCommunityActivity tab) throws Exception {
        // The tab shows its content in the fragment at R.id.framelayout; actionbar_left opens the
        // left menu as a popup window, and Robolectric keeps the latest popup, so its wallet entry
        // can be tapped.
        tab.getSupportFragmentManager().findFragmentById(R.id.framelayout).getView()
                .findViewById(R.id.actionbar_left).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.community_wallet).performClick();
        Intent wallet = AppDriver.runUntilStarted(MyWalletActivity.class, 2000);
        assertNotNull(wallet);
        return wallet;
    }

    /**
     * Checks the condition before each step, runs at most 200 steps and then asserts once more, so
     * a condition that turns true on the last step still passes. If it is true at once, no step
     * runs; if it is never true, 200 steps run and the assert fails. The condition may be called
     * up to 202 times, so it must not change anything.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            AppDriver.step();
        }
        assertTrue(condition.call());
    }

    public static String toast() {
        // String.valueOf turns "no toast" into the text "null", so equals against it fails instead
        // of throwing.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The screen the activity started last, started with the intent it was given. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // If the activity started nothing, the intent is null and this fails at getComponent; a
        // screen of another class fails the assert.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return AppDriver.start(type, intent).get();
    }

    /** zhangsan's balance at the stand-in, as the wallet shows it. */
    private static String balance() {
        // Balances are kept in fen: 12345 gives "¥ 123.45", and 5 gives "¥ 0.05" through the %02d
        // padding.
        long fen = server.wallet.wallets.get("100").balance;
        return String.format("¥ %d.%02d", fen / 100, fen % 100);
    }

    /** Scrolls to the last row and drags the list up, as a finger does. */
    private static void pullUpAtTheEnd(View list, StickyListHeadersListView records) throws Exception {
        // Selecting the last row puts the list at its end, where a pull up loads the next page;
        // the step lets the list settle first.
        records.setSelection(records.getAdapter().getCount() - 1);
        AppDriver.step();
        // The drag starts at 80% of the height, moves up 50 px every 20 ms, ten times, and lifts
        // 500 px above its start. On a list 1000 px high, it runs from y 800 to y 300.
        float x = list.getWidth() / 2f, y = list.getHeight() * 0.8f;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(0, i * 20, MotionEvent.ACTION_MOVE, x, y - i * 50, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(0, 220, MotionEvent.ACTION_UP, x, y - 500, 0));
    }

    private static MyWalletActivity openWallet() throws Exception {
        // zhangsan's wallet is the one under "100"; the wait passes once the screen has loaded and
        // shows that balance.
        MyWalletActivity wallet = AppDriver.start(MyWalletActivity.class, walletFromTheMenu(signIn("zhangsan", "123456"))).get();
        waitFor(() -> text(wallet, R.id.tvBalance).equals(balance()));
        return wallet;
    }

    @Test
    public void walletShowsTheBalanceAndTheTradeHistoryByMonth() throws Exception {
        MyWalletActivity wallet = openWallet();
        wallet.findViewById(R.id.header_option).performClick();
        List<WalletPaths.Record> all = server.wallet.wallets.get("100").records; // newest first, more than a page
        // none yet at the first load: the placeholder shows; once there are, its tap shows them
        List<WalletPaths.Record> saved = new ArrayList<>(all);
        // The list is changed only while holding server.state, so the server never reads it half
        // changed.
        synchronized (server.state) {
            all.clear();
        }
        TradeHistoryActivity history = next(wallet, TradeHistoryActivity.class);
        // contentView_gone is the empty-list placeholder; it shows that the first load came back
        // with nothing.
        waitFor(() -> history.findViewById(R.id.contentView_gone).getVisibility() == View.VISIBLE);
        synchronized (server.state) {
            all.addAll(saved);
        }
        history.findViewById(R.id.contentView_gone).performClick();
        PullToRefreshStickyHeaderList list = history.findViewById(R.id.transaction_records_list);
        StickyListHeadersListView records = list.getRefreshableView();
        // A first page holds 30 records, fewer than the server has.
        waitFor(() -> records.getAdapter().getCount() == 30);
        assertEquals(View.VISIBLE, history.findViewById(R.id.contentView).getVisibility());
        // Header ids group rows by month: the 30 newest records span at least four months, and the
        // two newest share one.
        Set<Long> months = new HashSet<>();
        for (int i = 0; i < 30; i++) {
            months.add(records.getAdapter().getHeaderId(i));
        }
        assertTrue(months.size() >= 4);
        assertEquals(records.getAdapter().getHeaderId(0), records.getAdapter().getHeaderId(1));
        View row = records.getAdapter().getView(0, null, records.getWrappedList());
        assertEquals(all.get(0).desc, ((TextView) row.findViewById(R.id.record_item_name)).getText().toString());
        // A money_type of 0 gets +, any other value gets -; money 1250 shows as "+12.50".
        assertEquals((all.get(0).money_type == 0 ? "+" : "-") + String.format("%d.%02d", all.get(0).money / 100,
                all.get(0).money % 100), ((TextView) row.findViewById(R.id.record_item_money)).getText().toString());

        // The first pull loads all the remaining records. The second finds none, so it only toasts
        // and adds no second footer.
        pullUpAtTheEnd(list, records);
        waitFor(() -> records.getAdapter().getCount() == all.size());
        pullUpAtTheEnd(list, records);
        waitFor(() -> history.getString(R.string.no_more_data).equals(toast()));
        assertEquals(1, records.getFooterViewsCount());
    }

    @Test
    public void aUserWithoutWechatIsSentToBindIt() throws Exception {
        MyWalletActivity wallet = AppDriver.start(MyWalletActivity.class, walletFromTheMenu(signIn("lisi", "abc123"))).get();
        // lisi has no WeChat bound, so the wallet closes itself at once and starts the binding
        // screen.
        assertTrue(wallet.isFinishing());
        BindWechatActivity bind = next(wallet, BindWechatActivity.class);
        bind.findViewById(R.id.btnBindWechat).performClick();
        // No WeChat app is installed under Robolectric, so binding stops at this toast.
        assertEquals(bind.getString(R.string.bind_wechat_not_installed), toast());
    }

    @Test
    public void aRechargeMakesAnOrderThatStaysUnpaidUntilPaid() throws Exception {
        MyWalletActivity wallet = openWallet();
        long before = server.wallet.wallets.get("100").balance;
        wallet.findViewById(R.id.btnCharge).performClick();
        RechargeActivity recharge = next(wallet, RechargeActivity.class);
        // 0.001 is less than one fen and is refused with a toast.
        AppDriver.enter(recharge.getWindow().getDecorView(), R.id.btnRecharge, R.id.etAmont, "0.001");
        assertEquals(recharge.getString(R.string.recharge_input_error), toast());
        // 0.29 makes an order, but paying needs WeChat, which is missing, so the screen toasts and
        // the order stays unpaid.
        AppDriver.enter(recharge.getWindow().getDecorView(), R.id.btnRecharge, R.id.etAmont, "0.29");
        waitFor(() -> recharge.getString(R.string.pay_wechat_not_installed).equals(toast()));
        // In double arithmetic 0.29 × 100 is 28.999999999999996, so cutting off the fraction would
        // give 28.
        WalletPaths.Order order = server.wallet.lastOrder();
        assertEquals(29, order.amount); // rounded to the fen, not cut to 28
        assertFalse(order.paid);
        assertEquals(before, server.wallet.wallets.get("100").balance); // unpaid: unchanged

        // Only marking the order paid credits the balance, by its 29 fen.
        server.wallet.pay(order.id); // the payment provider's notice
        assertEquals(before + 29, server.wallet.wallets.get("100").balance);
        recharge.onBackPressed();
        MyWalletActivity refreshed = next(recharge, MyWalletActivity.class);
        waitFor(() -> text(refreshed, R.id.tvBalance).equals(balance()));

        // The older recharge screen, started with no intent, must make orders the same way: 2.01
        // has to give 201 fen.
        RechargeBalanceActivity older = AppDriver.start(RechargeBalanceActivity.class, null).get();
        AppDriver.enter(older.getWindow().getDecorView(), R.id.wx_recharge, R.id.recharge_amount, "2.01");
        waitFor(() -> server.wallet.lastOrder().amount == 201);
        waitFor(() -> older.getString(R.string.pay_wechat_not_installed).equals(toast()));
        assertFalse(server.wallet.lastOrder().paid);
    }

    @Test
    public void aWithdrawalToABankCardLowersTheBalance() throws Exception {
        MyWalletActivity wallet = openWallet();
        long before = server.wallet.wallets.get("100").balance;
        wallet.findViewById(R.id.btnWithdraw).performClick();
        WithdrawActivity withdraw = next(wallet, WithdrawActivity.class);
        View form = withdraw.getWindow().getDecorView();
        // Every field is filled, but the 16-digit card number is refused.
        AppDriver.enter(form, R.id.btnWithdraw, R.id.etBankAcount, "张三", R.id.etCardNum, "6222021234567890",
                R.id.etPhone, "13900000201", R.id.etBankName, "招商银行", R.id.etWithdrawAmount, "200.01");
        assertEquals(withdraw.getString(R.string.withdraw_bankcard_error), toast());
        // A 19-digit card passes; 199.99 is then refused, while 200.01 goes through below.
        AppDriver.enter(form, R.id.btnWithdraw, R.id.etCardNum, "6222021234567890128", R.id.etWithdrawAmount, "199.99");
        assertEquals(withdraw.getString(R.string.withdraw_amount_invalid), toast());
        AppDriver.enter(form, R.id.btnWithdraw, R.id.etWithdrawAmount, "200.01");
        ((TextView) withdraw.findViewById(R.id.etWithdrawAmount)).setText(""); // cleared while the request runs
        waitFor(withdraw::isFinishing);
        assertEquals(before - 20001, server.wallet.wallets.get("100").balance);

        WithdrawDepositSuccessActivity done = next(withdraw, WithdrawDepositSuccessActivity.class);
        // The 19-digit card shows its first 3 and last 4 digits with 12 stars between them, in the
        // view named wechat_id.
        assertEquals("622************0128", text(done, R.id.wechat_id));
        assertEquals("¥200.01", text(done, R.id.withdraw_amount));
        done.findViewById(R.id.btnComplete).performClick();
        MyWalletActivity back = next(done, MyWalletActivity.class);
        waitFor(() -> text(back, R.id.tvBalance).equals(balance()));
    }
}
