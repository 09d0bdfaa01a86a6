/*
 * Drives the community-events screens under Robolectric against the server that StandInTest
 * provides. Each test seeds or reads server.acts and server.state, starts a screen with AppDriver,
 * then steps the main looper through waitFor until the asynchronous loads reach the list adapters.
 * It then taps views to move on to the next screen. Intents that a screen fires are captured with
 * runUntilStarted and started by hand. The @Before hook points the app at the server and clears
 * the shared sign-ups, and the @After hook removes added events, so tests do not depend on their
 * order.
 */
package com.quavivio.app.all.activity;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.AppDriver;
import com.quavivio.app.all.R;
import com.quavivio.app.all.StandInTest;
import com.quavivio.app.all.bean.CommunityAct;
import com.quavivio.app.all.service.ActivityService;
import com.quavivio.app.newbusiness.model.response.CommunityUser;
import com.quavivio.app.newbusiness.ui.community.ActRegister2Activity;
import com.quavivio.app.newbusiness.ui.community.CommActLisFragment;
import com.quavivio.app.newbusiness.ui.community.CommActPageAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import standin.server.ActPaths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Community events: the list with its categories, the detail with sign-up, "my activities" with the
 * order screen, and the way to login; each screen opened with the intent its callers build.
 */
@RunWith(RobolectricTestRunner.class)
public class CommActTest extends StandInTest {

    @Before
    public void signedInToTracking() {
        // Every request the app builds goes to this host, so the app talks to the local server on
        // whatever port it was given.
        AllOnlineApp.sHost = "127.0.0.1:" + server.port();
        // The server maps this token to an account below, so authenticated requests made by the
        // app are attributed to that account.
        AllOnlineApp.sToken.access_token = "tok-acts";
        // Server state is also touched by the server's own threads, so every read and write in
        // this class takes its lock.
        synchronized (server.state) {
            server.state.tokens.put("tok-acts", "zhangsan");
        }
        // Each test starts logged out of the community; tests that need a community user call
        // communityLogin themselves.
        AllOnlineApp.setCommunityUser(null);
        synchronized (server.state) {
            // Sign-ups from an earlier test are dropped, so index-based checks on signUps such as
            // get(0) and get(2) start from an empty list.
            server.acts.signUps.clear();
        }
    }

    @After
    public void forgetCommunityUserAndAddedEvents() {
        AllOnlineApp.setCommunityUser(null);
        synchronized (server.state) {
            // Ids 150 to 199 are kept for events that tests add (the list test adds 150 to 164);
            // the server's seeded events fall outside this range and stay.
            server.acts.acts.removeIf(a -> a.id >= 150 && a.id < 200);
        }
    }

    /** Logs the account in to the community, as the community login does. */
    private static String communityLogin(String account) {
        String ticket;
        synchronized (server.state) {
            // The server issues a ticket tied to the account, so later community calls carrying it
            // are attributed to that account.
            ticket = server.state.newTicket(account);
        }
        // The uid is always "100" here and only the ticket varies; the user is set straight on the
        // app instead of going through any login screen.
        AllOnlineApp.setCommunityUser(new Gson().fromJson("{uid:'100',ticket:'" + ticket + "'}", CommunityUser.class));
        return ticket;
    }

    /**
     * Checks the condition before each step and steps at most 200 times, then asserts once more,
     * so a timeout fails the test; a condition that already holds costs no step.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            AppDriver.step();
        }
        assertTrue(condition.call());
    }

    /**
     * Lists with header or footer views wrap their adapter, so unwrapping gives counts and items
     * of the data rows only, without loading or no-more footers.
     */
    private static ListAdapter rows(ListView list) {
        ListAdapter a = list.getAdapter();
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String toast() {
        // String.valueOf turns a missing toast into the text "null", so equals and startsWith on
        // the result never throw.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    /** A pull on the list's end, as the pull-to-refresh view reports one to its listener. */
    @SuppressWarnings("unchecked")
    private static void pull(PullToRefreshListView list, boolean up) throws Exception {
        // A pull is only simulated at an end where the current mode would show a loading layout,
        // so the test fails where the real view would refuse the gesture.
        assertTrue(up ? list.getMode().showFooterLoadingLayout() : list.getMode().showHeaderLoadingLayout());
        // The listener sits in a private field of PullToRefreshBase; reading it by reflection and
        // calling it directly skips the touch handling a real pull needs.
        Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
        f.setAccessible(true);
        PullToRefreshBase.OnRefreshListener2<ListView> l = (PullToRefreshBase.OnRefreshListener2<ListView>) f.get(list);
        if (up) {
            l.onPullUpToRefresh(list);
        } else {
            l.onPullDownToRefresh(list);
        }
    }

    /**
     * Sends down, move and up 10 ms apart at a fixed y of 100; for 450 to 20 the move lands at
     * 235, a leftward swipe across the list.
     */
    private static void fling(View view, float fromX, float toX) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    @Test
    public void eventListSwitchesCategoryByStripFlingAndDropDownAndPagesOnPull() throws Exception {
        // Adds fifteen category-1 events with ids 150 to 164, which the @After hook removes;
        // together with the seeded events they fill the 15-row first page of the strip's first
        // item and leave 4 rows for the next page.
        for (int i = 0; i < 15; i++) {
            server.acts.add("{id:" + (150 + i) + ",category:1,title:'山路自驾" + i + "',begin_days:" + (40 + i)
                    + ",hours:5,open_days:-1,price:{type:3}}");
        }
        // The extra cat_id 2 opens the screen with the strip's child at index 1 selected, as the
        // asserts below check.
        CommActListActivity screen = AppDriver.start(CommActListActivity.class, new Intent().putExtra("cat_id", 2)).get();
        PullToRefreshListView ptr = screen.findViewById(R.id.actListListView);
        ListView list = ptr.getRefreshableView();
        waitFor(() -> rows(list).getCount() == 2);
        assertEquals("福田车友早餐会", ((CommunityAct) rows(list).getItem(0)).getTitle());
        ViewGroup strip = screen.findViewById(R.id.category_strip);
        assertEquals(4, strip.getChildCount());
        assertTrue(strip.getChildAt(1).isSelected());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.actionbar_right).getVisibility());

        fling(list, 450, 20); // right to left: the next category
        // The fling moves the selection from index 1 to 2 and reloads the list, so the new count
        // and the new selection are awaited together.
        waitFor(() -> rows(list).getCount() == 1 && strip.getChildAt(2).isSelected());
        assertEquals("交通安全进校园", ((CommunityAct) rows(list).getItem(0)).getTitle());
        // getView builds the row on demand, so its status text can be read without the list having
        // laid it out.
        View row = rows(list).getView(0, null, list);
        assertEquals("活动已取消", text(row, R.id.act_status));

        strip.getChildAt(0).performClick();
        waitFor(() -> rows(list).getCount() == 15);
        assertEquals("川藏线自驾分享会", ((CommunityAct) rows(list).getItem(0)).getTitle());
        // Prices are rendered with a currency sign and two decimals.
        assertEquals("¥199.00", text(rows(list).getView(1, null, list), R.id.act_price));
        pull(ptr, true);
        // The pull up loads the second page: 15 + 4 = 19 rows.
        waitFor(() -> rows(list).getCount() == 19);
        pull(ptr, true); // an empty page: no more
        // An empty page adds a no-more footer next to the one already there, giving two footers,
        // and narrows the mode to pulling from the start only, so no further pull up is offered.
        waitFor(() -> list.getFooterViewsCount() == 2);
        assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, ptr.getMode());
        // The click goes through the list's own item listener, which must start the detail with
        // the clicked event's id in the activityId extra.
        list.performItemClick(list.getChildAt(0), 2, 0);
        assertEquals(101, AppDriver.runUntilStarted(CommActDetailActivity.class, 500).getIntExtra("activityId", 0));

        // The drop button shows a panel of categories; choosing its fourth entry loads a category
        // with no events, which also hides the panel and shows the empty hint.
        screen.findViewById(R.id.category_drop_button).performClick();
        ViewGroup panel = screen.findViewById(R.id.category_drop_panel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        ((ViewGroup) panel.getChildAt(0)).getChildAt(3).performClick();
        waitFor(() -> rows(list).getCount() == 0 && screen.findViewById(R.id.hint_text).isShown());
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals("暂无内容", text(screen.getWindow().getDecorView(), R.id.hint_text));
    }

    @Test
    public void categoryPagesOfThePagerLoadTheirOwnEvents() throws Exception {
        // A bare FragmentActivity hosts the pager, so CommActPageAdapter and its fragments are
        // tested without the list screen around them.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ViewPager pager = new ViewPager(host);
        // The pager needs an id because the fragment manager attaches each page into its container
        // by view id.
        pager.setId(View.generateViewId());
        host.setContentView(pager);
        CommActPageAdapter adapter = new CommActPageAdapter(host.getSupportFragmentManager());
        List<Fragment> pages = new ArrayList<>();
        Collections.addAll(pages, CommActLisFragment.newInstance(1), CommActLisFragment.newInstance(2));
        adapter.setFragments(pages);
        pager.setAdapter(adapter);
        // A page creates its view only once the pager lays it out, so the view is awaited before
        // its list is looked up.
        waitFor(() -> pages.get(0).getView() != null);
        ListView first = ((PullToRefreshListView) pages.get(0).getView().findViewById(R.id.actListListView)).getRefreshableView();
        waitFor(() -> rows(first).getCount() == 3); // nationwide ones only: the fragment asks for city 869999
        assertEquals("catogery:1", text(pages.get(0).getView(), R.id.textView));
        // Moving to the second page makes it create its view and load category 2's events on its
        // own.
        pager.setCurrentItem(1);
        waitFor(() -> pages.get(1).getView() != null);
        ListView second = ((PullToRefreshListView) pages.get(1).getView().findViewById(R.id.actListListView)).getRefreshableView();
        waitFor(() -> rows(second).getCount() == 1);
        second.performItemClick(second.getChildAt(1), 1, 0);
        // The tap on the second page's row must open the detail with that page's event id, 201.
        assertEquals(201, AppDriver.runUntilStarted(CommActDetailActivity.class, 500).getIntExtra("activityId", 0));
    }

    @Test
    public void detailShowsPriceStatusCountdownAndSignUpReachesMyActivities() throws Exception {
        communityLogin("zhangsan");
        CommActDetailActivity waiting = AppDriver.start(CommActDetailActivity.class, new Intent().putExtra("activityId", 102)).get();
        // The sign-up for event 102 has not opened yet, so the sign button shows a countdown; only
        // days and hours are matched because the minutes move while the test runs.
        waitFor(() -> text(waiting.getWindow().getDecorView(), R.id.textViewSign).startsWith("距报名开始01天23时"));
        assertEquals("¥44.00起", text(waiting.getWindow().getDecorView(), R.id.textViewCostAll));

        ActivityController<CommActDetailActivity> controller = AppDriver.start(CommActDetailActivity.class,
                new Intent().putExtra("activityId", 101));
        CommActDetailActivity detail = controller.get();
        ListView body = detail.findViewById(R.id.listInnerscrollview);
        // The detail body is itself a list; reaching four rows means the detail has loaded.
        waitFor(() -> body.getAdapter().getCount() == 4);
        assertEquals("¥199.00", text(detail.getWindow().getDecorView(), R.id.textViewCostAll));
        assertEquals("立即报名", text(detail.getWindow().getDecorView(), R.id.textViewSign));
        assertEquals("已报名 0/30 人", text(body.getAdapter().getView(0, null, body), R.id.act_registered));

        // With a community user set, the tap opens the sign-up form; its intent is captured and
        // the form is started by hand.
        detail.findViewById(R.id.textViewSign).performClick();
        Intent toForm = AppDriver.runUntilStarted(ActRegister2Activity.class, 500);
        ActRegister2Activity form = AppDriver.start(ActRegister2Activity.class, toForm).get();
        View root = form.getWindow().getDecorView();
        // AppDriver.enter fills the given fields and then clicks the submit button; the name is
        // left empty, so validation stops at the name first.
        AppDriver.enter(root, R.id.btn_submit, R.id.et_phone, "13912345678", R.id.et_people, "2");
        assertEquals("请填写姓名", toast());
        AppDriver.enter(root, R.id.btn_submit, R.id.et_name, "张三");
        assertEquals("请填写车牌号", toast());
        // Failed validation never reaches the server, so no sign-up is recorded yet.
        assertTrue(server.acts.signUps.isEmpty());
        ((EditText) ((LinearLayout) form.findViewById(R.id.layout_extra_fields)).getChildAt(0)).setText("粤B2001");
        form.findViewById(R.id.btn_submit).performClick();
        // The longer wait covers the sign-up round trip; for this priced event the order screen
        // opens in pay mode (1).
        Intent toOrder = AppDriver.runUntilStarted(MyOrderInfoActivity.class, 5000);
        assertEquals(1, toOrder.getIntExtra("order_detail_or_pay", 0));
        ActPaths.SignUp s = server.acts.signUps.get(0);
        // The server recorded the form's values; total_fee 39800 is 2 people × 19900, the ¥199.00
        // price in hundredths.
        assertEquals("张三 13912345678 2 39800 粤B2001", s.name + " " + s.phone + " " + s.people + " " + s.total_fee + " "
                + s.extra.get("车牌号"));
        assertEquals(s.order_id, toOrder.getLongExtra("order_id", 0));
        // After a successful sign-up the form finishes itself.
        assertTrue(form.isFinishing());

        // Pausing and resuming makes the detail query the event again, after which the button
        // reflects the sign-up and leads to my activities.
        controller.pause().resume();
        waitFor(() -> text(detail.getWindow().getDecorView(), R.id.textViewSign).equals("已报名，查看我的活动"));
        detail.findViewById(R.id.textViewSign).performClick();
        MyActivityActivity mine = AppDriver.start(MyActivityActivity.class,
                AppDriver.runUntilStarted(MyActivityActivity.class, 500)).get();
        ListView rows = ((PullToRefreshListView) mine.findViewById(R.id.my_activity_list)).getRefreshableView();
        waitFor(() -> rows(rows).getCount() == 1);
        assertEquals("周末大鹏半岛自驾", text(rows(rows).getView(0, null, rows), R.id.activity_title));
    }

    @Test
    public void myActivitiesListSignUpsAndPayingLeavesTheOrderUnpaid() throws Exception {
        String ticket = communityLogin("zhangsan");
        ActivityService service = ActivityService.getInstance(RuntimeEnvironment.getApplication());
        // Signs up to three events through the service one at a time, waiting after each, so
        // signUps keeps this order: 201 at index 0, 103 at 1, 101 at 2.
        for (int id : new int[]{201, 103, 101}) {
            service.registerActivity(0, ticket, id, "张三", "13912345678", 1, Collections.singletonMap("车牌号", "粤B2001"));
            waitFor(() -> server.acts.signUps.size() == (id == 201 ? 1 : id == 103 ? 2 : 3));
        }
        ActivityController<MyActivityActivity> mineScreen = AppDriver.start(MyActivityActivity.class, new Intent());
        MyActivityActivity mine = mineScreen.get();
        PullToRefreshListView ptr = mine.findViewById(R.id.my_activity_list);
        ListView list = ptr.getRefreshableView();
        waitFor(() -> rows(list).getCount() == 3);
        // Rows come newest sign-up first, so row 0 is event 101, the only one awaiting payment,
        // and only it shows the go-to-pay area.
        String[][] shown = {{"周末大鹏半岛自驾", "待支付", "¥199.00"}, {"川藏线自驾分享会", "进行中", "免费"},
                {"福田车友早餐会", "进行中", "线下付费"}};
        for (int i = 0; i < 3; i++) {
            View row = rows(list).getView(i, null, list);
            assertEquals(shown[i][0] + shown[i][1] + shown[i][2], text(row, R.id.activity_title)
                    + text(row, R.id.general_status) + text(row, R.id.activity_price));
            assertEquals(i == 0 ? View.VISIBLE : View.GONE, row.findViewById(R.id.ll_goto_pay).getVisibility());
        }
        pull(ptr, true); // the end: a "no more" row, whose tap opens nothing
        waitFor(() -> list.getFooterViewsCount() == 2);
        // Position 5 falls on the footers after the rows and must start nothing; position 1 then
        // opens the first row's order in detail mode (0).
        list.performItemClick(null, 5, 0);
        list.performItemClick(null, 1, 0);
        Intent toDetail = AppDriver.runUntilStarted(MyOrderInfoActivity.class, 500);
        assertEquals(0, toDetail.getIntExtra("order_detail_or_pay", -1));
        MyOrderInfoActivity info = AppDriver.start(MyOrderInfoActivity.class, toDetail).get();
        waitFor(() -> text(info.getWindow().getDecorView(), R.id.order_status).equals("待支付"));
        // In detail mode the pay button stays hidden even for an unpaid order.
        assertEquals(View.GONE, info.findViewById(R.id.btn_pay).getVisibility());

        // The row's go-to-pay area opens the same order screen in pay mode, where the pay button
        // shows once the order has loaded.
        rows(list).getView(0, null, list).findViewById(R.id.ll_goto_pay).performClick();
        MyOrderInfoActivity pay = AppDriver.start(MyOrderInfoActivity.class,
                AppDriver.runUntilStarted(MyOrderInfoActivity.class, 500)).get();
        TextView payButton = pay.findViewById(R.id.btn_pay);
        waitFor(payButton::isShown);
        assertEquals("微信支付 ¥199.00", payButton.getText().toString());
        payButton.performClick();
        // Paying first asks the server for a prepay, then fails to open the payment app, so the
        // toast says the order is still unpaid.
        waitFor(() -> server.acts.signUps.get(2).prepays == 1 && toast().equals("未能打开微信，订单未支付"));
        // One more step lets the failure handling finish after the toast before the button is
        // checked.
        AppDriver.step();
        waitFor(() -> payButton.isEnabled());
        assertEquals("待支付", text(pay.getWindow().getDecorView(), R.id.order_status));
        assertFalse(server.acts.signUps.get(2).paid);

        // back on the list, which the payment asked to reload: one no-more row at most, and pulling up works again
        mineScreen.pause().resume();
        // After the reload only one footer is left, so the earlier no-more row was removed and the
        // mode again allows a pull up, which adds it back.
        waitFor(() -> rows(list).getCount() == 3 && list.getFooterViewsCount() == 1);
        pull(ptr, true);
        waitFor(() -> list.getFooterViewsCount() == 2);
    }

    @Test
    public void myActivitiesWithoutNetworkOffersRetry() throws Exception {
        communityLogin("zhangsan");
        // Nothing of the server listens on port 1, so every request fails to connect.
        AllOnlineApp.sHost = "127.0.0.1:1";
        MyActivityActivity mine = AppDriver.start(MyActivityActivity.class, new Intent()).get();
        View hint = mine.findViewById(R.id.hint_text);
        waitFor(hint::isShown);
        assertEquals("网络不给力，点击重试", ((TextView) hint).getText().toString());
        // The real host is restored before the retry so the second load can succeed.
        AllOnlineApp.sHost = "127.0.0.1:" + server.port();
        ((View) hint.getParent()).performClick();
        // With the server reachable and no sign-ups, the hint switches from the network error to
        // the empty-list text.
        waitFor(() -> text(mine.getWindow().getDecorView(), R.id.hint_text).equals("暂无内容"));
    }

    @Test
    public void signUpNotLoggedInToCommunityGoesToLoginAndTheServerRefusesTooManyPeople() throws Exception {
        // No community user is set by @Before, so the sign tap must refuse and send the user to
        // login.
        CommActDetailActivity detail = AppDriver.start(CommActDetailActivity.class, new Intent().putExtra("activityId", 103)).get();
        ListView body = detail.findViewById(R.id.listInnerscrollview);
        waitFor(() -> body.getAdapter().getCount() == 2);
        detail.findViewById(R.id.textViewSign).performClick();
        assertEquals(detail.getString(R.string.no_login), toast());
        assertNotNull(AppDriver.runUntilStarted(LoginActivity.class, 500));
        // the app also logged the signed-in account in to the community
        waitFor(() -> "zhangsan".equals(server.state.tickets.get(AllOnlineApp.getCommunityUser().getTicket())));

        // By now the app has set the community user, so the same tap opens the sign-up form.
        detail.findViewById(R.id.textViewSign).performClick();
        ActRegisterActivity form = AppDriver.start(ActRegisterActivity.class,
                AppDriver.runUntilStarted(ActRegisterActivity.class, 500)).get();
        View root = form.getWindow().getDecorView();
        // A 10-digit phone fails the local check before any request.
        AppDriver.enter(root, R.id.btn_submit, R.id.et_name, "张三", R.id.et_phone, "1391234567");
        assertEquals("请填写正确的手机号", toast());
        AppDriver.enter(root, R.id.btn_submit, R.id.et_phone, "13912345678", R.id.et_people, "3");
        // Three people exceed the places left, so the server refuses and its message reaches the
        // toast.
        waitFor(() -> toast().equals("报名失败：名额不足，还剩 2 人"));
        AppDriver.enter(root, R.id.btn_submit, R.id.et_people, "2");
        // Two people fit, and the form finishes once the server accepts.
        waitFor(form::isFinishing);
        assertNull(AppDriver.runUntilStarted(MyOrderInfoActivity.class, 200)); // free: no order to pay
        assertEquals(2, server.acts.status(server.acts.acts.get(2)));
    }
}
