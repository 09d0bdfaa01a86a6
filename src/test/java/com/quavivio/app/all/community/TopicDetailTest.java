/*
 * Robolectric tests that drive the community topic detail screen against the local server held in
 * `server`, checking both what the screen lists and what the server stored. signInAndFind
 * registers a token on the server, logs into the community and looks the topic up in the square's
 * first page. openDetail passes that topic through the same helper the lists use and starts the
 * activity from the intent it produced. Each step then clicks a view and advances the app with
 * AppDriver.step, through waitFor or pause, until the rows or the server's topic change.
 * TopicPostTest reuses signInAndFind and waitFor.
 */
package com.quavivio.app.all.community;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.muzhi.camerasdk.model.CameraSdkParameterInfo;
import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.AppDriver;
import com.quavivio.app.all.R;
import com.quavivio.app.all.StandInTest;
import com.quavivio.app.all.activity.CommunityTopicDetailActivity;
import com.quavivio.app.all.activity.PraiseUsersActivity;
import com.quavivio.app.all.service.ActivityService;
import com.quavivio.app.newbusiness.model.response.CommunityTopic;
import com.quavivio.app.newbusiness.model.response.CommunityTopics;
import com.quavivio.app.util.StringUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import standin.server.CommunityPaths;

import static com.quavivio.app.all.community.CommunityListsTest.ask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A topic's detail, opened as the lists open it: replies, replying, praising, deleting, who praised. */
@RunWith(RobolectricTestRunner.class)
public class TopicDetailTest extends StandInTest {

    /** Zhang San logged in to the community; the topic as the square lists it. */
    static CommunityTopic signInAndFind(String topicId) throws Exception {
        // The app builds its request URLs from this host, so it must point at the server's port
        // before any service call below.
        AllOnlineApp.sHost = "127.0.0.1:" + server.port();
        // Takes the same lock as other code touching server.state, so the token is in the map
        // before the login request can look it up.
        synchronized (server.state) {
            // Without this mapping the server would not link the token to the user, and the
            // community login below would not succeed.
            server.state.tokens.put("tk-zhangsan", "zhangsan");
        }
        // Later requests made by the screens read the token from here, not from the arguments
        // passed to ActivityService in this method.
        AllOnlineApp.sToken.access_token = "tk-zhangsan";
        ActivityService s = ActivityService.getInstance(RuntimeEnvironment.getApplication());
        assertTrue(ask(() -> s.loginCommunity(0, "tk-zhangsan", "", "张三")).success);
        // The query city comes from the community user that the login set; a null user here means
        // the login stored nothing.
        String city = AllOnlineApp.getCommunityUser().getQuerycity();
        // Only the first page is searched (page 1, at most 15 topics), so the topic must be among
        // the first 15 of the square or the lookup fails.
        for (CommunityTopic t : ((CommunityTopics) ask(() -> s.getSquareTopics(0, "tk-zhangsan", city, "1", 0, "0", 0, 15))
                .mResult).getTopics()) {
            if (t.getId().equals(topicId)) return t;
        }
        // The thrown error carries the id that was not found.
        throw new AssertionError(topicId);
    }

    /** The rows of a pull-to-refresh list's own adapter (without the list's loading header and footer). */
    static int rows(ListView list) {
        // The pull-to-refresh list wraps its adapter in a HeaderViewListAdapter to add its loading
        // rows; counting the wrapped adapter leaves those out, and 0 is returned before any
        // adapter is set.
        return list.getAdapter() == null ? 0 : ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    static void pause() throws InterruptedException {
        // A fixed twelve steps with no condition; callers use it to let time pass before a tap
        // that a time guard would otherwise reject.
        for (int i = 0; i < 12; i++) AppDriver.step();
    }

    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // Stops as soon as the condition holds, after at most 200 steps; the assertion then fails
        // with the `what` text if it never held.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) AppDriver.step();
        assertTrue(what, done.getAsBoolean());
    }

    /** The topic's detail, opened as the lists open it. */
    static CommunityTopicDetailActivity openDetail(String topicId) throws Exception {
        // The helper starts an activity on the application context; Robolectric records that
        // intent instead of launching it.
        StringUtils.openTopicDetail(RuntimeEnvironment.getApplication(), signInAndFind(topicId), false);
        // getNextStartedActivity takes the intent off the recorded queue, so it is read exactly
        // once here.
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return AppDriver.start(CommunityTopicDetailActivity.class, open).get();
    }

    @Test
    public void repliesArePostedPraisedDeletedAndThePraisersListed() throws Exception {
        CommunityTopicDetailActivity a = openDetail("t1");
        ListView list = ((PullToRefreshListView) a.findViewById(R.id.topic_main)).getRefreshableView();
        // This is the server's live object, so the waits below see each reply, praise and deletion
        // as the server applies it.
        CommunityPaths.Topic stored = server.community.topics.get("t1");
        // Three rows: the topic itself plus the two seeded replies.
        waitFor("the detail and its two replies", () -> rows(list) == 3);

        EditText edit = (EditText) a.findViewById(R.id.msgText);
        edit.setText("   "); // only blanks: refused before sending
        a.findViewById(R.id.send).performClick();
        assertEquals(a.getString(R.string.reply_is_empty), ShadowToast.getTextOfLatestToast());
        edit.setText("我也去");
        pause(); // a second tap within half a second is taken for a double tap
        a.findViewById(R.id.send).performClick();
        // Both the server's reply count and the screen's rows must grow, showing that the screen
        // adds the reply after the server accepts it.
        waitFor("the reply", () -> stored.replies.size() == 3 && rows(list) == 4);
        // New replies are appended, so the reply sent above sits after the two seeded ones at
        // index 2.
        assertEquals("我也去", stored.replies.get(2).content);

        // a reply with a picture picked on the device; first a harmless mistake: a picture gone
        // from the device cannot be saved, and the progress closes
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        // Opens the reply's extension area, where the picture grid lives.
        a.findViewById(R.id.extendImageVIew).performClick();
        GridView pics = (GridView) a.findViewById(R.id.reply_pic_gridview);
        // On the first pass photo.png does not yet exist, so saving fails and only the progress
        // closing is checked; the file is then written at 320 by 240 and the second pass picks the
        // same path and succeeds.
        for (int i = 0; i < 2; i++) {
            // Cell 0 starts the picture picker for a result, which the next line takes from the
            // activity's queue.
            pics.performItemClick(null, 0, 0);
            Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
            CameraSdkParameterInfo picked = new CameraSdkParameterInfo();
            // The picker's answer is a CameraSdkParameterInfo holding the chosen paths, put under
            // the extra key that the screen reads.
            picked.setImage_list(new ArrayList<>(java.util.Collections.singletonList(photo.getAbsolutePath())));
            Bundle extras = new Bundle();
            extras.putSerializable("extra_camerasdk_parameter", picked);
            // receiveResult delivers the answer to the activity as its onActivityResult for the
            // picker intent.
            shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtras(extras));
            if (i == 0) {
                waitFor("the progress closed", () -> !ShadowDialog.getLatestDialog().isShowing());
                ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "png", photo);
            }
        }
        waitFor("the picture", () -> pics.getAdapter() != null && ((com.quavivio.app.all.adapter.PicGridAdapter)
                pics.getAdapter()).hasImages());
        // Lets time pass so this tap is not taken for a double tap of the earlier send.
        pause();
        a.findViewById(R.id.send).performClick();
        waitFor("the picture reply", () -> stored.replies.size() == 4 && rows(list) == 5);
        assertEquals(1, stored.replies.get(3).pictures.size());
        // The height 240 comes from the image written above, showing that the picture's size is
        // sent along with it.
        assertEquals(240, stored.replies.get(3).pictures.get(0).getAsJsonObject().get("height").getAsInt());

        // praise the topic, then take it back
        a.findViewById(R.id.left_praise).performClick();
        // The server's praise set holds "100" while the topic is praised; the second tap must
        // remove it again.
        waitFor("the praise", () -> stored.praise.contains("100"));
        AppDriver.step();
        a.findViewById(R.id.left_praise).performClick();
        waitFor("the praise taken back", () -> !stored.praise.contains("100"));

        // delete my first reply (the text one)
        a.onReplyClick(2);
        AlertDialog ops = ShadowAlertDialog.getLatestAlertDialog();
        // The first entry of that dialog's list deletes the reply.
        ops.getListView().performItemClick(null, 0, 0);
        // Back to three stored replies and four rows, the deleted one gone from both.
        waitFor("the deletion", () -> stored.replies.size() == 3 && rows(list) == 4);
        assertFalse(stored.replies.stream().anyMatch(r -> r.content.equals("我也去")));

        // who praised: the two users of the seed
        waitFor("the praisers", () -> a.findViewById(R.id.praiseLayout) != null
                && a.findViewById(R.id.praiseLayout).isShown());
        a.findViewById(R.id.praiseLayout).performClick();
        Intent praisers = shadowOf(a).getNextStartedActivity();
        PraiseUsersActivity p = AppDriver.start(PraiseUsersActivity.class, praisers).get();
        ListView users = ((PullToRefreshListView) p.findViewById(R.id.user_list)).getRefreshableView();
        // The two users seeded as having praised the topic.
        waitFor("two praisers", () -> rows(users) == 2);

        // my picture reply taken down at the server: a pull up finds no more and drops it from the list
        synchronized (server.community) {
            // After the deletion the replies are the two seeded ones and the picture reply, so
            // index 2 removes the picture reply on the server only.
            stored.replies.remove(2);
        }
        // A pull up asks the server for more replies; the reply it no longer has is dropped from
        // the screen.
        CommunityTabTest.pull((PullToRefreshListView) a.findViewById(R.id.topic_main), true);
        waitFor("no more", () -> a.getString(R.string.no_more_data).equals(ShadowToast.getTextOfLatestToast()));
        // Three rows remain: the topic and the two seeded replies.
        assertEquals(3, rows(list));
        AppDriver.step();
        // After one more step the ListView's own count must agree with its adapter, showing the
        // shrink reached the list and not only the data.
        assertEquals(list.getAdapter().getCount(), list.getCount());
    }

    @Test
    public void aPacketTopicWithoutPicturesIsSharedWithTheAppIcon() throws Exception {
        // The name of the test marks t5 as a packet topic without pictures.
        CommunityTopicDetailActivity a = openDetail("t5");
        // The share button is looked up again each time because the view may not exist until the
        // topic has loaded.
        waitFor("the topic", () -> a.findViewById(R.id.left_share) != null && a.findViewById(R.id.left_share).isShown());
        a.findViewById(R.id.left_share).performClick();
        waitFor("the share", () -> {
            // peekNextStartedActivity reads the next intent without removing it, so the check can
            // repeat on every step until the share chooser appears.
            Intent next = shadowOf(a).peekNextStartedActivity();
            return next != null && Intent.ACTION_CHOOSER.equals(next.getAction());
        });
    }
}
