/*
 * Robolectric tests that drive the community user pages through the app against a local server,
 * whose request handlers the tests can call or swap directly. The first test logs in and posts two
 * topics straight through the topic-add handler. It then opens the own-page activity and checks
 * the tab counts, the user name, the topic order, the header's drag stretch, and a background
 * change made through the album picker. The second test fills a topic header with a topic fetched
 * from the activity service, clicks the author icon, and follows the started intent into the
 * personal page. Helpers read the list's topics and tab labels and feed a picker result back to
 * the page.
 */
package com.quavivio.app.all.community;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.muzhi.camerasdk.PreviewActivity;
import com.muzhi.camerasdk.model.CameraSdkParameterInfo;
import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.AppDriver;
import com.quavivio.app.all.R;
import com.quavivio.app.all.StandInTest;
import com.quavivio.app.all.activity.CommunityMyPageActivity;
import com.quavivio.app.all.activity.CommunityPersonalPageActivity;
import com.quavivio.app.all.widget.TopicHeaderViewNew;
import com.quavivio.app.newbusiness.model.response.CommunityTopic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import static com.quavivio.app.all.community.CommunityListsTest.ask;
import static com.quavivio.app.all.community.CreateRedPacketTest.communityLogin;
import static com.quavivio.app.all.community.CreateRedPacketTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The user pages: my page from the community's left menu, another user's from a topic's author. */
@RunWith(RobolectricTestRunner.class)
public class UserPageTest extends StandInTest {

    /** The topics the page's list shows, newest first. */
    private static String topics(FragmentActivity page) {
        // Keeps the last PersonalFragment among the support fragments, because the topic list
        // lives in that fragment's pull-to-refresh view rather than in the activity.
        PersonalFragment f = null;
        for (android.support.v4.app.Fragment one : page.getSupportFragmentManager().getFragments()) {
            if (one instanceof PersonalFragment) f = (PersonalFragment) one;
        }
        ListView list = f.pullRefreshView.getRefreshableView();
        ListAdapter a = list.getAdapter();
        // When a list has header views, its adapter is wrapped in a HeaderViewListAdapter whose
        // positions include the headers. Unwrapping first puts index 0 on the first topic, so no
        // header is cast to CommunityTopic.
        a = a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
        StringBuilder s = new StringBuilder();
        // Each content is followed by '|', so two topics give "B|A|" and an empty list gives "".
        // The tests compare this whole string.
        for (int i = 0; i < a.getCount(); i++) s.append(((CommunityTopic) a.getItem(i)).getContent()).append('|');
        return s.toString();
    }

    /**
     * Reads every child of the sticky nav indicator as a TextView in view order and joins the
     * labels with '|', as topics does. A child that is not a TextView would fail the cast.
     */
    private static String tabs(Activity page) {
        android.view.ViewGroup bar = page.findViewById(R.id.id_stickynavlayout_indicator);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < bar.getChildCount(); i++) s.append(((TextView) bar.getChildAt(i)).getText()).append('|');
        return s.toString();
    }

    /** Hands the album's choice of paths back to the page as the picker would. */
    private static void choose(Activity page, ShadowActivity.IntentForResult pick, String... paths) {
        // Reuses the parameter object that the page put in the picker intent, so its other
        // settings come back unchanged and only the image list is replaced. With no paths the list
        // is empty, which is how the first background attempt hands back no picture.
        CameraSdkParameterInfo chosen = (CameraSdkParameterInfo) pick.intent.getSerializableExtra("extra_camerasdk_parameter");
        chosen.setImage_list(new ArrayList<>(java.util.Arrays.asList(paths)));
        Bundle b = new Bundle();
        b.putSerializable("extra_camerasdk_parameter", chosen);
        // The result is matched to the original intent, so the page's result handler sees the
        // request code it started with.
        shadowOf(page).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtras(b));
    }

    @Test
    public void myPageShowsMyCountsAndTopicsAndTakesANewBackground() throws Exception {
        communityLogin();
        // Calling the handler directly stores two topics under the logged-in token, so the page
        // loads them as existing data.
        for (String content : new String[]{"第一次自驾", "车队集合"}) {
            JsonObject p = new JsonObject();
            p.addProperty("token", "tk-zhangsan");
            p.addProperty("sid", "s1");
            p.addProperty("content", content);
            server.handlers.get("/community/topic/add").handle(p);
            Thread.sleep(1100); // topic times are in seconds
        }
        CommunityMyPageActivity page = AppDriver.start(CommunityMyPageActivity.class,
                new Intent(AllOnlineApp.mApp, CommunityMyPageActivity.class)).get();
        // The counts load asynchronously, so waitFor polls until all three tab labels read 2, the
        // first one counting the two topics just posted.
        waitFor(() -> "话题 2|关注 2|粉丝 2|".equals(tabs(page)));
        assertEquals("张三", ((TextView) page.findViewById(R.id.head_user_name)).getText().toString());
        // The second topic posted comes first: the list runs newest first, and the sleep gave that
        // topic a later second.
        waitFor(() -> "车队集合|第一次自驾|".equals(topics(page)));

        // the header stretches with a drag down and comes back when let go; a drag up leaves it
        android.view.View head = page.findViewById(R.id.id_stickynavlayout_topview);
        // The resting layout height is the reference, and the assertion confirms the header was
        // laid out at that height before any drag.
        int height = head.getLayoutParams().height;
        assertEquals(head.getHeight(), height);
        // Each row is {down y, move y, height expected while held}. A 200 px pull down, from 100
        // to 300, expects 100 px more height. A 200 px push up expects no change, and ACTION_UP
        // must restore the resting height in both cases.
        for (int[] drag : new int[][]{{100, 300, height + 100}, {300, 100, height}}) {
            head.onTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 10, drag[0], 0));
            head.onTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_MOVE, 10, drag[1], 0));
            assertEquals(drag[2], head.getLayoutParams().height);
            head.onTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 10, drag[1], 0));
            assertEquals(height, head.getLayoutParams().height);
        }

        page.findViewById(R.id.id_stickynavlayout_topview).performClick(); // the header: a new background
        // The header click shows a list dialog, and item 1 starts the album picker for a result.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(null, 1, 1); // from the album
        ShadowActivity.IntentForResult pick = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(1002, pick.requestCode);
        choose(page, pick); // a harmless mistake: the album hands back no picture
        // With an empty image list the page shows the failed-modification toast instead of
        // changing the background.
        assertEquals(page.getString(R.string.toast_mdf_failed), ShadowToast.getTextOfLatestToast());

        // A real 300x120 PNG in the cache dir gives the upload a decodable file, and the last two
        // assertions expect exactly these dimensions.
        File picture = new File(page.getCacheDir(), "lake.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(300, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        page.findViewById(R.id.id_stickynavlayout_topview).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        choose(page, shadowOf(page).getNextStartedActivityForResult(), picture.getPath());
        // The cached community user gets a background only after the upload round trip, hence the
        // poll.
        waitFor(() -> AllOnlineApp.getCommunityUser().getBackground() != null);
        JsonObject ask = new JsonObject();
        ask.addProperty("token", "tk-zhangsan");
        ask.addProperty("uid", "0");
        // Reads back the user info the server now holds, then compares its first background entry
        // with the app's copy: the same picture, 300 wide and 120 high.
        JsonObject bg = ((JsonObject) server.handlers.get("/community/user/info").handle(ask))
                .getAsJsonArray("background").get(0).getAsJsonObject();
        assertEquals(AllOnlineApp.getCommunityUser().getBackground().get(0).getPicture(), bg.get("picture").getAsString());
        assertEquals(300, bg.get("width").getAsInt());
        assertEquals(120, bg.get("height").getAsInt());
    }

    @Test
    public void aTopicsAuthorOpensTheirPageWithTheirTopics() throws Exception {
        communityLogin();
        // A bare activity that has been set up hosts the header view, so the intent started by the
        // icon click can be read from its shadow.
        Activity list = Robolectric.buildActivity(Activity.class).setup().get(); // a topic list
        TopicHeaderViewNew header = new TopicHeaderViewNew(list);
        com.quavivio.app.all.service.ActivityService s = com.quavivio.app.all.service.ActivityService.getInstance(list);
        com.quavivio.app.framework.app.Result r = ask(() -> s.getSquareTopics(0, "tk-zhangsan",
                AllOnlineApp.getCommunityUser().getQuerycity(), "1", 0, "0", 0, 15));
        // Of the fetched topics, only the one with id t1 is handed to the header.
        for (CommunityTopic t : ((com.quavivio.app.newbusiness.model.response.CommunityTopics) r.mResult).getTopics()) {
            if (t.getId().equals("t1")) header.setData(t); // 王小明's
        }
        // The author icon must start CommunityPersonalPageActivity, and that same intent starts
        // the page below, carrying whatever extras the header set.
        header.findViewById(R.id.poster_icon).performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(CommunityPersonalPageActivity.class.getName(), open.getComponent().getClassName());

        CommunityPersonalPageActivity page = AppDriver.start(CommunityPersonalPageActivity.class, open).get();
        // This page also hosts a PersonalFragment, so the topics helper reads the author's two
        // topics, newest first.
        waitFor(() -> "周末去大梅沙，有一起的吗？|国庆去哪里玩？|".equals(topics(page)));
        assertEquals("王小明", ((TextView) page.findViewById(R.id.titleTv)).getText().toString());

        page.findViewById(R.id.head_user_icon).performClick(); // the avatar, full size
        // The avatar click opens PreviewActivity with a single image whose path ends in the
        // author's avatar file.
        Intent preview = shadowOf(page).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        CameraSdkParameterInfo shown = (CameraSdkParameterInfo) preview.getSerializableExtra("extra_camerasdk_parameter");
        assertEquals(1, shown.getImage_list().size());
        assertTrue(shown.getImage_list().get(0).endsWith("avatar/10001.png"));
        // On another user's page, moreView is not visible.
        assertTrue(page.findViewById(R.id.moreView).getVisibility() != android.view.View.VISIBLE);
    }
}
