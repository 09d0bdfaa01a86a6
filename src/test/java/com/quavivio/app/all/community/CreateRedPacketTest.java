/*
 * Creates red packets against the test server's wallet and checks that payment is confirmed only
 * once the order is paid. One test starts from the operations of zhangsan's own topic and goes to
 * the topic writer and the packet screen. After payment it runs the topic upload and finds the
 * packet's card in the square and in the section. The other opens the packet screen directly, as
 * for a section topic. It checks that a bad amount is refused locally and that resuming reports
 * unpaid until the order is paid, after which the packet arrives in the paid broadcast.
 * communityLogin and waitFor are shared with the package's other tests.
 */
package com.quavivio.app.all.community;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Button;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.AppDriver;
import com.quavivio.app.all.R;
import com.quavivio.app.all.StandInTest;
import com.quavivio.app.all.activity.CommunityAddTopicActivity;
import com.quavivio.app.all.activity.CommunitySectionActivityNew;
import com.quavivio.app.all.activity.CommunityTopicDetailActivity;
import com.quavivio.app.all.activity.TabCommunityActivity;
import com.quavivio.app.all.bean.TopicUploadUtil;
import com.quavivio.app.all.bean.Token;
import com.quavivio.app.all.service.ActivityService;
import com.quavivio.app.all.service.TopicService;
import com.quavivio.app.newbusiness.model.response.CommunityTopic;
import com.quavivio.app.redpacket.activity.CreateRedPacketActivity;
import com.quavivio.app.redpacket.util.RedPacketInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.server.CommunityPaths;

import static com.quavivio.app.all.community.CommunityListsTest.ask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Creating a red packet as a topic's writer asks for it: the payment answers unpaid until paid. */
@RunWith(RobolectricTestRunner.class)
public class CreateRedPacketTest extends StandInTest {

    /** zhangsan signed in and logged in to the community, as the community tab leaves it. */
    static void communityLogin() throws Exception {
        AllOnlineApp.sHost = "127.0.0.1:" + server.port();
        synchronized (server.state) {
            server.state.tokens.put("tk-zhangsan", "zhangsan");
        }
        // A new Token is set, so this login does not depend on any token an earlier test left in
        // AllOnlineApp.
        AllOnlineApp.sToken = new Token();
        AllOnlineApp.sToken.access_token = "tk-zhangsan";
        AllOnlineApp.sAccount = "zhangsan";
        ActivityService s = ActivityService.getInstance(RuntimeEnvironment.getApplication());
        // ask waits for the community login's answer, so the community user is set when this
        // returns.
        ask(() -> s.loginCommunity(0, "tk-zhangsan", "", "张三"));
    }

    static void waitFor(java.util.concurrent.Callable<Boolean> c) throws Exception {
        // Steps at most 200 times, then asserts the condition, so a timeout fails the test.
        for (int i = 0; i < 200 && !c.call(); i++) AppDriver.step();
        assertTrue(c.call());
    }

    /** The topic of the content in the list's rows, or null. */
    private static CommunityTopic row(android.widget.ListAdapter rows, String content) {
        // Only topic rows are compared, by content; null is returned when none matches.
        for (int i = 0; i < rows.getCount(); i++) {
            Object o = rows.getItem(i);
            if (o instanceof CommunityTopic && content.equals(((CommunityTopic) o).getContent())) return (CommunityTopic) o;
        }
        return null;
    }

    @Test
    public void aPaidPacketWrittenFromMyTopicShowsItsCardInTheSquareAndItsSection() throws Exception {
        CommunityPaths.Topic mine = new CommunityPaths.Topic();
        mine.id = "x1";
        mine.uid = "100";
        mine.section = "s1";
        mine.citycode = "440300";
        mine.content = "我的话题";
        mine.time = System.currentTimeMillis() / 1000 - 60;
        // The topic must be first in the square: the click below opens topicList index 0 as
        // zhangsan's own topic, whose operations menu offers writing.
        server.community.topics.put(mine.id, mine);
        TabCommunityActivity tab = CommunityTabTest.bootToCommunityTab();
        SquareFragment square = CommunityTabTest.square(tab);
        square.pullRefreshView.getRefreshableView().performItemClick(null, square.items.indexOf(square.topicList.get(0)) + 1, 0);
        CommunityTopicDetailActivity detail = CommunityTabTest.next(CommunityTopicDetailActivity.class);
        TopicDetailTest.pause();
        detail.findViewById(R.id.actionbar_right).performClick(); // my topic's operations: delete, write, write with a packet
        // Index 2 picks the third entry of the operations list.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 0);
        CommunityAddTopicActivity writer = CommunityTabTest.next(CommunityAddTopicActivity.class);
        AppDriver.enter(writer.getWindow().getDecorView(), R.id.actionbar_right, R.id.addtopic_edittext, "抢红包啦");
        // The writer starts the packet screen; the test builds it from the captured intent and
        // keeps its controller to pause and resume it later.
        ActivityController<CreateRedPacketActivity> c = AppDriver.start(CreateRedPacketActivity.class,
                AppDriver.runUntilStarted(CreateRedPacketActivity.class, 2000));
        CreateRedPacketActivity a = c.get();
        // 6 yuan in 2 packets; amounts are kept in fen, so the card below must show 600.
        AppDriver.enter(a.getWindow().getDecorView(), R.id.btnPutMoney, R.id.editAmount, "6", R.id.editNum, "2");
        // The button turns to the go-pay text once the server has created the order.
        waitFor(() -> a.getString(R.string.redpacket_go_pay).equals(((Button) a.findViewById(R.id.btnPutMoney)).getText().toString()));
        server.wallet.pay(server.wallet.lastOrder().id);
        // The pause and resume make the screen check its order again, now paid, which hands the
        // packet to the writer.
        c.pause().resume();
        waitFor(writer::isFinishing); // paid: the writer sends the topic with its packet
        Intent send = shadowOf(app()).getNextStartedService();
        while (!send.getComponent().getClassName().equals(TopicService.class.getName())) send = shadowOf(app()).getNextStartedService();
        // The upload service is built and given one start command, which sends the topic and
        // empties the upload queue.
        Robolectric.buildService(TopicService.class, send).create().startCommand(0, 1);
        waitFor(() -> TopicUploadUtil.getInstance().getTopics().isEmpty());

        // Pulling down reloads the square from the start, where the new topic comes first.
        CommunityTabTest.pull(square.pullRefreshView, false);
        waitFor(() -> square.topicList.get(0).getContent().equals("抢红包啦"));
        RedPacketViewTest.card(tab, square.topicList.get(0)); // shown
        assertEquals(600, square.topicList.get(0).getRedpacket_detail().getAmount());
        // the section it was written in (the writer opens it) marks it too
        CommunitySectionActivityNew section = CommunityTabTest.next(CommunitySectionActivityNew.class);
        android.widget.ListView rows = ((PullToRefreshListView) section.findViewById(R.id.section_topic_list)).getRefreshableView();
        waitFor(() -> row(CommunityTabTest.rows(rows), "抢红包啦") != null);
        assertEquals(600, row(CommunityTabTest.rows(rows), "抢红包啦").getRedpacket_detail().getAmount());
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void aPacketStaysUnpaidUntilItsOrderIsPaidThenItIsHandedBack() throws Exception {
        communityLogin();
        Application app = RuntimeEnvironment.getApplication();
        List<RedPacketInfo> payed = new ArrayList<>();
        // The receiver collects every packet the paid broadcast carries; RECEIVER_NOT_EXPORTED
        // limits it to the app's own broadcasts.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                payed.add((RedPacketInfo) intent.getSerializableExtra("redpacket_data"));
            }
        }, new IntentFilter(CreateRedPacketActivity.ACTION_PAYED), Context.RECEIVER_NOT_EXPORTED);
        // as CommunityAddTopicActivity opens it for a red-packet topic in a section
        Intent intent = new Intent(app, CreateRedPacketActivity.class).putExtra("extra_type_display", 2)
                .putExtra("extra_specified_id", "s1");
        ActivityController<CreateRedPacketActivity> c = AppDriver.start(CreateRedPacketActivity.class, intent);
        CreateRedPacketActivity a = c.get();
        // The order count before input lets the test prove that the refused input creates no
        // order.
        int before = server.wallet.orders.size();

        // a harmless mistake: 5 fen cannot fill 10 packets
        AppDriver.enter(a.getWindow().getDecorView(), R.id.btnPutMoney, R.id.editAmount, "0.05", R.id.editNum, "10");
        assertEquals(a.getString(R.string.redpacket_input_error), ShadowToast.getTextOfLatestToast());
        // A step lets any queued request run, so the unchanged order count means none was sent.
        AppDriver.step();
        assertEquals(before, server.wallet.orders.size());

        // 10.5 yuan in 3 packets is 1050 fen, the amount the server's order must hold.
        AppDriver.enter(a.getWindow().getDecorView(), R.id.btnPutMoney, R.id.editAmount, "10.5", R.id.editNum, "3");
        Button put = a.findViewById(R.id.btnPutMoney);
        waitFor(() -> put.getText().toString().equals(a.getString(R.string.redpacket_go_pay)));
        // no WeChat here: the order stays unpaid
        assertEquals(a.getString(R.string.pay_wechat_not_installed), ShadowToast.getTextOfLatestToast());
        long order = server.wallet.lastOrder().id;
        assertEquals(1050, server.wallet.lastOrder().amount);
        // The resume check reports the order unpaid; nothing is broadcast and the screen stays
        // open.
        c.pause().resume();
        waitFor(() -> a.getString(R.string.redpacket_unpaid).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(payed.isEmpty() && !a.isFinishing());

        server.wallet.pay(order); // the payment provider's notice
        // Once paid, the resume check broadcasts the packet and finishes the screen.
        c.pause().resume();
        waitFor(() -> !payed.isEmpty());
        RedPacketInfo info = payed.get(0);
        assertTrue(info.isPaid() && a.isFinishing());
        assertEquals(3, info.getPacket_num());
        assertEquals(1050, info.getAmount());
        // The packet's user is uid 100, zhangsan's community user.
        assertEquals("100", info.getUser().getUid());
        assertFalse(info.getRedpacket_id().isEmpty());
    }
}
