package com.quavivio.app.all.community;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Button;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.AppDriver;
import com.quavivio.app.all.R;
import com.quavivio.app.all.StandInTest;
import com.quavivio.app.all.bean.Token;
import com.quavivio.app.all.service.ActivityService;
import com.quavivio.app.redpacket.activity.CreateRedPacketActivity;
import com.quavivio.app.redpacket.util.RedPacketInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static com.quavivio.app.all.community.CommunityListsTest.ask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Creating a red packet as a topic's writer asks for it: the payment answers unpaid until paid. */
@RunWith(RobolectricTestRunner.class)
public class CreateRedPacketTest extends StandInTest {

    /** zhangsan signed in and logged in to the community, as the community tab leaves it. */
    static void communityLogin() throws Exception {
        AllOnlineApp.sHost = "127.0.0.1:" + server.port();
        synchronized (server.state) {
            server.state.tokens.put("tk-zhangsan", "zhangsan");
        }
        AllOnlineApp.sToken = new Token();
        AllOnlineApp.sToken.access_token = "tk-zhangsan";
        AllOnlineApp.sAccount = "zhangsan";
        ActivityService s = ActivityService.getInstance(RuntimeEnvironment.getApplication());
        ask(() -> s.loginCommunity(0, "tk-zhangsan", "", "张三"));
    }

    static void waitFor(java.util.concurrent.Callable<Boolean> c) throws Exception {
        for (int i = 0; i < 200 && !c.call(); i++) AppDriver.step();
        assertTrue(c.call());
    }

    @Test
    public void aPacketStaysUnpaidUntilItsOrderIsPaidThenItIsHandedBack() throws Exception {
        communityLogin();
        Application app = RuntimeEnvironment.getApplication();
        List<RedPacketInfo> payed = new ArrayList<>();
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
        int before = server.wallet.orders.size();

        // a harmless mistake: 5 fen cannot fill 10 packets
        AppDriver.enter(a.getWindow().getDecorView(), R.id.btnPutMoney, R.id.editAmount, "0.05", R.id.editNum, "10");
        assertEquals(a.getString(R.string.redpacket_input_error), ShadowToast.getTextOfLatestToast());
        AppDriver.step();
        assertEquals(before, server.wallet.orders.size());

        AppDriver.enter(a.getWindow().getDecorView(), R.id.btnPutMoney, R.id.editAmount, "10.5", R.id.editNum, "3");
        Button put = a.findViewById(R.id.btnPutMoney);
        waitFor(() -> put.getText().toString().equals(a.getString(R.string.redpacket_go_pay)));
        // no WeChat here: the order stays unpaid
        assertEquals(a.getString(R.string.pay_wechat_not_installed), ShadowToast.getTextOfLatestToast());
        long order = server.wallet.lastOrder().id;
        assertEquals(1050, server.wallet.lastOrder().amount);
        c.pause().resume();
        waitFor(() -> a.getString(R.string.redpacket_unpaid).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(payed.isEmpty() && !a.isFinishing());

        server.wallet.pay(order); // the payment provider's notice
        c.pause().resume();
        waitFor(() -> !payed.isEmpty());
        RedPacketInfo info = payed.get(0);
        assertTrue(info.isPaid() && a.isFinishing());
        assertEquals(3, info.getPacket_num());
        assertEquals(1050, info.getAmount());
        assertEquals("100", info.getUser().getUid());
        assertFalse(info.getRedpacket_id().isEmpty());
    }
}
