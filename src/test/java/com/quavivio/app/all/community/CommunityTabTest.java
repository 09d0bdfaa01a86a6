/*
 * Exercises the community tab under Robolectric against the server's community data: the square
 * and recommend lists and their paging, topic detail with praises and replies, the left menu's
 * screens, sections with their essence, and comment notices. Helpers seed topics into
 * server.community.topics under the server.state lock and open the tab in one of two ways:
 * openCommunityTab puts a token and host straight into AllOnlineApp, while bootToCommunityTab
 * signs in through BootActivity with a remembered account. Fragments are found by class through
 * the support fragment manager, and screens the app launches are caught with runUntilStarted and
 * started by next. After each test, dropAddedTopics removes the seeded topics and resets the
 * static state that would otherwise carry over into the next test.
 */
package com.quavivio.app.all.community;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.AppDriver;
import com.quavivio.app.all.R;
import com.quavivio.app.all.StandInTest;
import com.quavivio.app.all.activity.BootActivity;
import com.quavivio.app.all.activity.CommunityAccountSettingActivity;
import com.quavivio.app.all.activity.CommunityCommentListActivity;
import com.quavivio.app.all.activity.CommunityEssenceActivity;
import com.quavivio.app.all.activity.CommunitySectionActivityNew;
import com.quavivio.app.all.activity.CommunitySectionListActivity;
import com.quavivio.app.all.activity.CommunityTopicDetailActivity;
import com.quavivio.app.all.activity.MyActivityActivity;
import com.quavivio.app.all.activity.TabActionActivity;
import com.quavivio.app.all.activity.TabCommunityActivity;
import com.quavivio.app.all.bean.CommunityComment;
import com.quavivio.app.all.bean.CommunityTopicState;
import com.quavivio.app.all.tabinfo.GMTabInfoActivity;
import com.quavivio.app.all.tabinfo.TabInfoActivity;
import com.quavivio.app.framework.util.PrefsUtil;
import com.quavivio.app.newbusiness.model.response.CommunityReply;
import com.quavivio.app.newbusiness.model.response.CommunitySection;
import com.quavivio.app.newbusiness.model.response.CommunityTopic;
import com.quavivio.app.newbusiness.ui.wallet.MyWalletActivity;
import com.quavivio.app.util.CommunityBroadcastUtils;
import com.quavivio.app.util.ConfigUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import standin.server.CommunityPaths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The community tab as the tab host opens it: its login, the square and recommend lists, the left
 * menu's screens, the sections with their essence, and the comments and praises to me.
 */
@RunWith(RobolectricTestRunner.class)
public class CommunityTabTest extends StandInTest {

    /**
     * Runs after each test, because the state reset here is static or lives on the server and
     * would otherwise leak into the next test.
     */
    @After
    public void dropAddedTopics() {
        // The selected tab is a static field, so it is reset to keep the next test on the square.
        CommunityMainFragment.currentTab = 0;
        synchronized (server.state) {
            // Only ids starting with "x" were added by tests; the fixed topics such as t1 stay.
            // This takes the same lock that topic() takes.
            server.community.topics.keySet().removeIf(id -> id.startsWith("x"));
        }
        AllOnlineApp.setCommunityUser(null);
        // Clears the stored unread comment count, which the notice test fills.
        PrefsUtil.remove("unread_num_comment");
    }

    /** A topic of the user uid in section s, minutes old. */
    private static CommunityPaths.Topic topic(String id, String uid, String section, int minutes) {
        CommunityPaths.Topic t = new CommunityPaths.Topic();
        t.id = id;
        t.uid = uid;
        t.section = section;
        t.citycode = "440300";
        t.content = "话题" + id;
        // Age in epoch seconds: for example, minutes=400 puts the topic 24000 seconds before now;
        // 60L keeps the multiplication in long.
        t.time = System.currentTimeMillis() / 1000 - minutes * 60L;
        synchronized (server.state) {
            server.community.topics.put(id, t);
        }
        return t;
    }

    /** Signs zhangsan in, opens the tab host's community tab and waits for its list to load. */
    private static TabCommunityActivity openCommunityTab() throws Exception {
        // Pointing the host at the local server port and registering the token with the server
        // skips a real sign-in.
        AllOnlineApp.sHost = "127.0.0.1:" + server.port();
        AllOnlineApp.sToken.access_token = "tk-zhangsan";
        AllOnlineApp.sAccount = "zhangsan";
        synchronized (server.state) {
            server.state.tokens.put("tk-zhangsan", "zhangsan");
        }
        TabActionActivity host = AppDriver.start(TabActionActivity.class, new Intent()).get();
        host.findViewById(R.id.tab_community).performClick();
        Intent intent = AppDriver.runUntilStarted(TabCommunityActivity.class, 2000);
        assertNotNull(intent);
        TabCommunityActivity tab = AppDriver.start(TabCommunityActivity.class, intent).get();
        // The square counts as loaded only once its fragment has a view and at least one topic.
        waitFor(() -> square(tab) != null && square(tab).topicList.size() > 0);
        return tab;
    }

    /** Starts the program with zhangsan's remembered account, as BootActivity logs in, and opens the tab host's 社区 tab. */
    static TabCommunityActivity bootToCommunityTab() throws Exception {
        AppDriver.saveAccount("zhangsan", "123456");
        AppDriver.start(BootActivity.class, null);
        Intent host = AppDriver.runUntilStarted(TabActionActivity.class, 15000);
        assertNotNull(host);
        AppDriver.start(TabActionActivity.class, host).get().findViewById(R.id.tab_community).performClick();
        TabCommunityActivity tab = next(TabCommunityActivity.class);
        waitFor(() -> square(tab) != null && square(tab).topicList.size() > 0);
        return tab;
    }

    static CommunityMainFragment main(FragmentActivity a) {
        // The main fragment is the one placed in R.id.framelayout.
        return (CommunityMainFragment) a.getSupportFragmentManager().findFragmentById(R.id.framelayout);
    }

    private static <T extends TopicListFragment> T list(FragmentActivity a, Class<T> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            // An exact class match skips subclasses, and a non-null pullRefreshView means the
            // fragment's view has been created.
            if (f.getClass() == type && ((TopicListFragment) f).pullRefreshView != null) return type.cast(f);
        }
        return null;
    }

    static SquareFragment square(FragmentActivity a) {
        return list(a, SquareFragment.class);
    }

    private static List<String> ids(List<?> items) {
        List<String> ids = new ArrayList<>();
        // Skips non-topic items, such as the advert list at the head of the square.
        for (Object o : items) if (o instanceof CommunityTopic) ids.add(((CommunityTopic) o).getId());
        return ids;
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 200 steps, then a final check that fails the test if the condition is still
        // false.
        for (int i = 0; i < 200 && !condition.call(); i++) AppDriver.step();
        assertTrue(condition.call());
    }

    static ListAdapter rows(ListView list) {
        ListAdapter a = list.getAdapter();
        // Unwraps the header adapter, so that positions and counts cover data rows only.
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    /** Whether the image view shows a picture Glide decoded (not its placeholder or error image). */
    static boolean decoded(ImageView v) {
        Drawable d = v.getDrawable();
        // A drawable created from a resource has its resource id recorded; -1 means the bitmap
        // came from elsewhere, here Glide's download.
        return d instanceof BitmapDrawable && shadowOf(d).getCreatedFromResId() == -1;
    }

    /** A pull on the list's end, as the pull-to-refresh view reports one to its listener. */
    @SuppressWarnings("unchecked")
    static void pull(PullToRefreshListView list, boolean up) throws Exception {
        // The listener field is private, so reflection reads it and the test calls the listener
        // directly in place of a touch drag.
        Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
        f.setAccessible(true);
        PullToRefreshBase.OnRefreshListener2<ListView> l = (PullToRefreshBase.OnRefreshListener2<ListView>) f.get(list);
        if (up) l.onPullUpToRefresh(list);
        else l.onPullDownToRefresh(list);
    }

    /** The next screen started, which must be of class type; it is started for the test. */
    static <T extends Activity> T next(Class<T> type) throws Exception {
        // Fails with the screen's name if it has not started by the timeout.
        Intent intent = AppDriver.runUntilStarted(type, 2000);
        assertNotNull(type.getSimpleName() + " not started", intent);
        return AppDriver.start(type, intent).get();
    }

    private static void menu(CommunityMainFragment main, int item) {
        // The left action-bar button opens the popup menu, whose item is then clicked.
        main.getView().findViewById(R.id.actionbar_left).performClick();
        main.leftPopupMenu.getContentView().findViewById(item).performClick();
    }

    @Test
    public void theSquareAndRecommendListsPageOnPullAndATopicOpensItsDetail() throws Exception {
        // Twelve extra topics in section s3, aged 400 to 411 minutes, older than the fixed ones,
        // so they sort after them; x11 is the oldest.
        for (int i = 0; i < 12; i++) topic("x" + i, "10002", "s3", 400 + i);
        TabCommunityActivity tab = openCommunityTab();
        assertEquals("440300", AllOnlineApp.getCommunityUser().getQuerycity());
        SquareFragment square = square(tab);
        // The first page holds 15 topics, newest first.
        waitFor(() -> square.topicList.size() == 15);
        assertEquals(java.util.Arrays.asList("t1", "t2", "t3", "t4", "t5"), ids(square.topicList).subList(0, 5));
        pull(square.pullRefreshView, true);
        // Pulling up loads the remaining two, for 17, with x11 last.
        waitFor(() -> square.topicList.size() == 17);
        assertEquals("x11", square.topicList.get(16).getId());
        // a harmless mistake: pulling past the end finds nothing more, and pulling up stops
        pull(square.pullRefreshView, true);
        // With nothing more to load, the list only allows pulling from the start, and the count
        // stays 17.
        waitFor(() -> square.pullRefreshView.getMode() == PullToRefreshBase.Mode.PULL_FROM_START);
        assertEquals(17, square.topicList.size());

        // a topic of mine that failed to send shows "sending" again once it is resent
        CommunityTopic failed = new CommunityTopic();
        failed.setId("local-1");
        failed.setContent("发送失败的话题");
        failed.setPictures(new ArrayList<>());
        failed.setUser(AllOnlineApp.getCommunityUser());
        failed.setAddTopic(true);
        failed.setTopicState(CommunityTopicState.FAILED);
        // A local topic marked FAILED is inserted into the square, and the resend broadcast names
        // it by id.
        square.insertTopic(failed);
        CommunityBroadcastUtils.send(tab, CommunityBroadcastUtils.OpType.TOPIC_RESEND,
                CommunityBroadcastUtils.OpObj.TOPIC, "local-1");
        waitFor(() -> failed.getTopicState() == CommunityTopicState.RESENDING);

        ViewPager pager = main(tab).getView().findViewById(R.id.id_stickynavlayout_viewpager);
        pager.setCurrentItem(1);
        // Page 1 of the pager is the recommend list, which holds four topics.
        waitFor(() -> list(tab, RecommendFragment.class) != null
                && list(tab, RecommendFragment.class).topicList.size() == 4);
        assertEquals(java.util.Arrays.asList("t1", "t2", "t3", "t5"), ids(list(tab, RecommendFragment.class).topicList));
        // The local topic is removed from both lists so the positions below match server topics
        // only.
        square.topicList.remove(failed);
        square.items.remove(failed);

        pager.setCurrentItem(0);
        // items[0] is a list holding a single advert.
        assertEquals(1, ((List<?>) square.items.get(0)).size()); // the city-wide advert comes first
        ListView rows = square.pullRefreshView.getRefreshableView();
        // The list position is the item's index plus one for the header row, so this clicks t2.
        rows.performItemClick(null, square.items.indexOf(square.topicList.get(1)) + 1, 0); // after the header row
        // Reading the started Intent removes it from the queue, so the next call sees the next
        // start.
        Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.quavivio.app.all.activity.CommunityTopicDetailActivity", detail.getComponent().getClassName());
        assertEquals("t2", ((CommunityTopic) detail.getSerializableExtra("topicData")).getId());
    }

    @Test
    public void aPraiseInATopicsDetailShowsInTheSquaresCount() throws Exception {
        SquareFragment square = square(bootToCommunityTab());
        CommunityTopic t2 = square.topicList.get(ids(square.topicList).indexOf("t2"));
        // t2 starts with one praise.
        assertEquals(1, t2.getPraisecount());
        square.pullRefreshView.getRefreshableView().performItemClick(null, square.items.indexOf(t2) + 1, 0);
        CommunityTopicDetailActivity detail = next(CommunityTopicDetailActivity.class);
        ListView replies = ((PullToRefreshListView) detail.findViewById(R.id.topic_main)).getRefreshableView();
        waitFor(() -> TopicDetailTest.rows(replies) == 2); // the topic and its reply
        detail.findViewById(R.id.left_praise).performClick();
        waitFor(() -> server.community.topics.get("t2").praise.contains("100"));
        waitFor(() -> t2.getPraisecount() == 2 && t2.getPraise_flag() == 1); // the list is told, the detail still open
    }

    @Test
    public void aReplyToATopicInTheSquareIsPostedAndListed() throws Exception {
        CommunityPaths.Topic stored = topic("x1", "10002", "0", 1); // no section, sid "0": the city's square
        SquareFragment square = square(bootToCommunityTab());
        CommunityTopic x1 = square.topicList.get(ids(square.topicList).indexOf("x1"));
        square.pullRefreshView.getRefreshableView().performItemClick(null, square.items.indexOf(x1) + 1, 0);
        CommunityTopicDetailActivity detail = next(CommunityTopicDetailActivity.class);
        ListView replies = ((PullToRefreshListView) detail.findViewById(R.id.topic_main)).getRefreshableView();
        ((TextView) detail.findViewById(R.id.msgText)).setText("同去");
        detail.findViewById(R.id.send).performClick();
        waitFor(() -> stored.replies.size() == 1 && rows(replies).getItem(0) != null);
        assertEquals("同去", ((CommunityReply) rows(replies).getItem(0)).getContent());
    }

    @Test
    public void theLeftMenuOpensTheSectionsWithTheirEssenceAndTheOtherScreens() throws Exception {
        TabCommunityActivity tab = openCommunityTab();
        CommunityMainFragment main = main(tab);
        menu(main, R.id.community_section);
        CommunitySectionListActivity sections = next(CommunitySectionListActivity.class);
        PullToRefreshListView list = sections.findViewById(R.id.search_result_list);
        // Three section rows once the list has loaded.
        waitFor(() -> rows(list.getRefreshableView()).getCount() == 3);
        list.getRefreshableView().performItemClick(null, 1, 0);
        CommunitySectionActivityNew section = next(CommunitySectionActivityNew.class);
        View logo = section.findViewById(R.id.sectionLogoView);
        waitFor(() -> rows(((PullToRefreshListView) section.findViewById(R.id.section_topic_list))
                .getRefreshableView()).getCount() == 2);
        assertEquals("深圳车友会", ((TextView) logo.findViewById(R.id.sectionName)).getText().toString());
        // The section's topic count and essence count as the logo header shows them.
        assertEquals("话题：2", ((TextView) logo.findViewById(R.id.topicCountTxt)).getText().toString());
        assertEquals("1", ((TextView) logo.findViewById(R.id.essence_count)).getText().toString());
        // the section's logo and a topic writer's avatar load as pictures
        waitFor(() -> decoded(logo.findViewById(R.id.sectionLogo)) && decoded(section.findViewById(R.id.poster_icon)));
        logo.findViewById(R.id.section_essense).performClick();
        // Kept as a controller so the activity can be recreated below.
        ActivityController<CommunityEssenceActivity> shown = AppDriver.start(CommunityEssenceActivity.class,
                AppDriver.runUntilStarted(CommunityEssenceActivity.class, 2000));
        for (int turn = 0; turn < 2; turn++) { // then the phone turned: one list, the same topic
            CommunityEssenceActivity essence = turn == 0 ? shown.get() : shown.recreate().get();
            waitFor(() -> list(essence, EssenceFragment.class) != null
                    && list(essence, EssenceFragment.class).topicList.size() == 1);
            assertEquals("t1", list(essence, EssenceFragment.class).topicList.get(0).getId());
            // After recreation there is still exactly one EssenceFragment, not one added on top of
            // the restored one.
            assertEquals(1, essence.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof EssenceFragment).count());
        }

        // The screens and menu items below pair up by index; the info screen depends on
        // ConfigUtils.isGmVersion().
        String[] screens = {CommunityAccountSettingActivity.class.getName(),
                "com.quavivio.app.all.activity.CommunityMyPageActivity",
                (ConfigUtils.isGmVersion() ? GMTabInfoActivity.class : TabInfoActivity.class).getName(),
                MyActivityActivity.class.getName(), MyWalletActivity.class.getName()};
        int[] items = {R.id.community_account, R.id.community_personal, R.id.community_info,
                R.id.community_activity, R.id.community_wallet};
        for (int i = 0; i < items.length; i++) {
            menu(main, items[i]);
            // Each menu click's Intent is taken off the queue, so every iteration checks its own
            // start.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(screens[i], started.getComponent().getClassName());
        }
        tab.onBackPressed();   // back to the tab host
        assertTrue(tab.isFinishing());
    }

    @Test
    public void theNewCommentsShowOnTheMainPageAndOpenUnreadFirst() throws Exception {
        // A topic of uid 100 praised by 10003, carrying two replies; the second is 600 seconds
        // newer.
        CommunityPaths.Topic mine = topic("x1", "100", "s4", 60);
        mine.praise.add("10003");
        CommunityPaths.Reply old = new CommunityPaths.Reply(), fresh = new CommunityPaths.Reply();
        old.id = "x1-r1";
        old.uid = "10002";
        old.content = "旧评论";
        old.time = mine.time;
        fresh.id = "x1-r2";
        fresh.uid = "10004";
        fresh.content = "新评论";
        fresh.time = mine.time + 600;
        mine.replies.add(old);
        mine.replies.add(fresh);
        synchronized (server.lists.read) {
            // Marks the older reply as read for uid 100, so two notices stay unread: the new reply
            // and the praise.
            server.lists.read.computeIfAbsent("100", k -> new java.util.HashSet<>()).add("x1-r1");
        }
        // the community login starts the count's poll (2536, a minute on); the main page shows the count
        openCommunityTab();
        // One step lets the login schedule its poll, and idling the main looper for 60 seconds
        // runs it.
        AppDriver.step();
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        waitFor(() -> PrefsUtil.getLong("unread_num_comment", 0) == 2); // zhangsan's two comment notices
        // Opening the tab again makes the main page show the stored count.
        TabCommunityActivity tab = openCommunityTab();
        TextView banner = main(tab).getView().findViewById(R.id.new_msg);
        assertEquals("2条新消息", banner.getText().toString());
        banner.performClick();
        CommunityCommentListActivity comments = next(CommunityCommentListActivity.class);
        ListView list = ((PullToRefreshListView) comments.findViewById(R.id.commentlist_listview)).getRefreshableView();
        // Only the two unread notices are listed at first.
        waitFor(() -> rows(list).getCount() == 2);
        assertEquals("新评论", ((CommunityComment) rows(list).getItem(0)).getContent());
        assertEquals(2, ((CommunityComment) rows(list).getItem(1)).getType()); // the praise
        // the unread ones are all shown: the "earlier messages" row loads the read one after them
        View footer = list.findViewById(R.id.item_commonlist_footer_tv);
        assertEquals(View.VISIBLE, footer.getVisibility());
        ((View) footer.getParent()).performClick();
        waitFor(() -> rows(list).getCount() == 3);
        assertEquals("旧评论", ((CommunityComment) rows(list).getItem(2)).getContent());
        // Opening the notices resets the stored count to 0; the -1 default tells a missing value
        // apart from zero.
        assertEquals(0, PrefsUtil.getLong("unread_num_comment", -1));
    }
}
