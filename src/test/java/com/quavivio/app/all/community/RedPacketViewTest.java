/*
 * Drives the red-packet card of square topics end to end against the test server.
 * packetTopicsOfTheSquare fetches the square's topics and keeps those carrying a packet, card
 * builds a TopicContentView around one of them, and the tests tap from that card to the map or
 * detail screen. Navigation is followed through Robolectric's record of started activities. Each
 * tap's intent is read right after the tap, before another tap records a newer one. Both tests
 * call communityLogin first, because the square request needs the logged-in user's query city.
 */
package com.quavivio.app.all.community;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.AppDriver;
import com.quavivio.app.all.R;
import com.quavivio.app.all.StandInTest;
import com.quavivio.app.all.service.ActivityService;
import com.quavivio.app.all.widget.TopicContentView;
import com.quavivio.app.framework.app.Result;
import com.quavivio.app.newbusiness.model.response.CommunityTopic;
import com.quavivio.app.newbusiness.model.response.CommunityTopics;
import com.quavivio.app.redpacket.activity.DetailRedPacketActivity;
import com.quavivio.app.redpacket.activity.RedPacketMapActivity;
import com.quavivio.app.redpacket.util.RedPacketInfo;
import com.quavivio.app.redpacket.widget.RedPacketTopicView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import standin.map.MapSurface;

import static com.quavivio.app.all.community.CommunityListsTest.ask;
import static com.quavivio.app.all.community.CreateRedPacketTest.communityLogin;
import static com.quavivio.app.all.community.CreateRedPacketTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A red-packet topic's card: its range and place, the place on the map, and who took its shares. */
@RunWith(RobolectricTestRunner.class)
public class RedPacketViewTest extends StandInTest {

    /**
     * Needs a logged-in community user, since the city comes from AllOnlineApp.getCommunityUser().
     * The map is keyed by topic id, so a repeated id keeps only the last topic seen.
     */
    private static Map<String, CommunityTopic> packetTopicsOfTheSquare() throws Exception {
        ActivityService s = ActivityService.getInstance(RuntimeEnvironment.getApplication());
        // ask runs the service call and returns its Result. Only the topics in this one response
        // are looked at.
        Result r = ask(() -> s.getSquareTopics(0, "tk-zhangsan", AllOnlineApp.getCommunityUser().getQuerycity(), "1", 0,
                "0", 0, 15));
        Map<String, CommunityTopic> topics = new HashMap<>();
        for (CommunityTopic t : ((CommunityTopics) r.mResult).getTopics()) {
            // Topics whose packet detail is null are dropped, which is why the first test expects
            // exactly two entries.
            if (t.getRedpacket_detail() != null) topics.put(t.getId(), t);
        }
        return topics;
    }

    /** The red packet card of the topic, as the topic's content view shows it. */
    static RedPacketTopicView card(android.app.Activity host, CommunityTopic topic) {
        // The card is reached through a whole TopicContentView rather than built alone, so the
        // checks see the card as setData lays it out for that topic.
        TopicContentView content = new TopicContentView(host);
        content.setData(topic);
        RedPacketTopicView card = content.findViewById(R.id.topic_content_redpacket);
        // Fails at once if setData left the packet card hidden for this topic.
        assertEquals(android.view.View.VISIBLE, card.getVisibility());
        return card;
    }

    /** What the list does when the user pulls it up at its end: shows its spinner and asks for more. */
    @SuppressWarnings("unchecked")
    private static void pullUp(PullToRefreshListView ptr) throws Exception {
        // Puts the list into its refreshing state first, so isRefreshing can later show when
        // loading has ended. The listener is then invoked by hand, as a pull from the end would
        // invoke it.
        ptr.setRefreshing(false);
        // The listener field is private in the library, so reflection is the only way to reach the
        // listener the detail screen registered. If the library renames the field, this throws
        // NoSuchFieldException.
        java.lang.reflect.Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
        f.setAccessible(true);
        ((PullToRefreshBase.OnRefreshListener2<ListView>) f.get(ptr)).onPullUpToRefresh(ptr);
    }

    /** Taps the card and opens the detail it asks for once the packet has come. */
    private static DetailRedPacketActivity openDetail(android.app.Activity host, RedPacketTopicView card) throws Exception {
        // The tap only starts a fetch; the detail activity is started once that fetch answers.
        card.performClick();
        Intent detail = null;
        // Checks for a started activity after each driver step and stops at the first one, giving
        // up after 200 steps.
        for (int i = 0; i < 200 && detail == null; i++) {
            AppDriver.step();
            detail = shadowOf(host).getNextStartedActivity();
        }
        // setup() takes the activity through create, start and resume, so the screen is live
        // before the checks read its list.
        return Robolectric.buildActivity(DetailRedPacketActivity.class, detail).setup().get();
    }

    /**
     * Throws ClassCastException if the id is not a TextView under root.
     */
    private static String text(android.view.View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void aTopicsPacketShowsItsRangeItsPlaceOnTheMapAndItsShares() throws Exception {
        communityLogin();
        Application app = RuntimeEnvironment.getApplication();
        android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get(); // the topic list
        Map<String, CommunityTopic> topics = packetTopicsOfTheSquare();
        // The two packet topics the tests use, t2 and t5, must be the only ones in the response.
        assertEquals(2, topics.size());
        RedPacketTopicView card = card(host, topics.get("t2"));
        assertEquals("1公里内可领", text(card, R.id.range));
        assertEquals("市民中心", text(card, R.id.location));

        // Tapping the place must start the map screen. Its intent is taken at once, so later taps
        // cannot mix in.
        card.findViewById(R.id.location).performClick();
        Intent map = shadowOf(host).getNextStartedActivity();
        RedPacketMapActivity m = Robolectric.buildActivity(RedPacketMapActivity.class, map).setup().get();
        MapSurface surface = m.findViewById(R.id.bmapView);
        // A 1000 m circle matches the range shown as one kilometre on the card; 0.1 is the
        // tolerance of the double comparison.
        assertEquals(1, surface.visibleItems(MapSurface.CIRCLE).size());
        assertEquals(1000, surface.visibleItems(MapSurface.CIRCLE).get(0).radius, 0.1);
        assertEquals(3, surface.visibleItems(MapSurface.MARKER).size()); // me, the packet, the range's label
        // a harmless mistake: the map opened without a packet closes
        assertTrue(Robolectric.buildActivity(RedPacketMapActivity.class).setup().get().isFinishing());
        // a packet whose point came empty: its card still shows, and its place closes the map
        CommunityTopic noPoint = topics.get("t5");
        // Gives t5 a packet whose extend_item has a place name but no usable coordinates. The JSON
        // uses unquoted keys and single quotes, which Gson's lenient parsing accepts.
        noPoint.setRedpacket_detail(new Gson().fromJson("{redpacket_id:'rp1',alloc_range:1000,"
                + "extend_item:{lat:'',lng:'',loc_name:'市民中心'}}", RedPacketInfo.class));
        card(host, noPoint).findViewById(R.id.location).performClick();
        assertTrue(Robolectric.buildActivity(RedPacketMapActivity.class, shadowOf(host).getNextStartedActivity())
                .setup().get().isFinishing());

        // Opens the detail from t2's card, the same card whose range and place were checked above.
        DetailRedPacketActivity d = openDetail(host, card);
        ListView list = ((PullToRefreshListView) d.findViewById(R.id.listViewContentAlloc)).getRefreshableView();
        // Position 1 is the packet header, because position 0 belongs to the pull list's own
        // header view.
        android.view.View head = list.getAdapter().getView(1, null, list);
        assertEquals("李华的红包", text(head, R.id.rp_sender));
        // Two of three shares taken. Share rows follow from position 2, newest first.
        assertEquals("已领取2/3个，共7.20/10.00元", text(head, R.id.rp_taken));
        assertEquals("张伟", text(list.getAdapter().getView(2, null, list), R.id.rp_alloc_name)); // newest first
        assertEquals("3.00元", text(list.getAdapter().getView(2, null, list), R.id.rp_alloc_money));
        assertEquals("王小明", text(list.getAdapter().getView(3, null, list), R.id.rp_alloc_name));
        // All of t2's shares came in one load, so pulling from the end is turned off.
        assertEquals(PullToRefreshBase.Mode.DISABLED, ((PullToRefreshListView) d.findViewById(R.id.listViewContentAlloc)).getMode());
    }

    @Test
    public void aPacketOfManySharesPagesThemWhenPulledUp() throws Exception {
        communityLogin();
        Application app = RuntimeEnvironment.getApplication();
        android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get(); // the topic list
        RedPacketTopicView card = card(host, packetTopicsOfTheSquare().get("t5"));
        // t5 is fetched fresh here, without the first test's replaced packet. With no range, its
        // place row is GONE.
        assertEquals(android.view.View.GONE, card.findViewById(R.id.location).getVisibility()); // no range, no place
        DetailRedPacketActivity d = openDetail(host, card);
        PullToRefreshListView ptr = d.findViewById(R.id.listViewContentAlloc);
        ListView list = ptr.getRefreshableView();
        // Rows before any pull. The test relies on t5 having more shares than fit in the first
        // load.
        int first = list.getAdapter().getCount(); // the pull views, the packet and the first 15 shares
        assertEquals(PullToRefreshBase.Mode.PULL_FROM_END, ptr.getMode());
        // Nothing listens on port 1 of the loopback, so the load fails, and the spinner must still
        // stop.
        AllOnlineApp.sHost = "127.0.0.1:1"; // no network: the spinner stops
        pullUp(ptr);
        waitFor(() -> !ptr.isRefreshing());
        // Restores the server address before the second pull.
        AllOnlineApp.sHost = "127.0.0.1:" + server.port();
        pullUp(ptr);
        // Two more rows mean the second page brought two more shares.
        waitFor(() -> list.getAdapter().getCount() == first + 2);
        pullUp(ptr); // nothing more
        // A pull that brings nothing turns pull-from-end off. The final check confirms no screen
        // was started along the way, since openDetail already took the detail's intent.
        waitFor(() -> ptr.getMode() == PullToRefreshBase.Mode.DISABLED);
        assertNull(shadowOf(host).getNextStartedActivity());
    }
}
