/*
 * Robolectric tests for writing topics: CommunityAddTopicActivity queues each topic in
 * TopicUploadUtil, and TopicService uploads its pictures and posts it to the local server. post
 * fills in the text, feeds picked files back as the picker's result and taps send. It then checks
 * the queue grew by one and the returned topic renders as sending, starts TopicService by hand
 * with the intent the writer started, and returns the queued topic. One test follows a topic
 * written from the square through to its pictures showing in the square and the detail. The other
 * records community broadcasts to see a topic sent, another fail while the server is unreachable,
 * and the failed one sent again.
 */
package com.quavivio.app.all.community;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.muzhi.camerasdk.model.CameraSdkParameterInfo;
import com.muzhi.camerasdk.view.ThumbnailImageView;
import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.AppDriver;
import com.quavivio.app.all.R;
import com.quavivio.app.all.StandInTest;
import com.quavivio.app.all.activity.CommunityAddTopicActivity;
import com.quavivio.app.all.activity.CommunityTopicDetailActivity;
import com.quavivio.app.all.activity.TabCommunityActivity;
import com.quavivio.app.all.bean.CommunityAddTopic;
import com.quavivio.app.all.bean.CommunityTopicState;
import com.quavivio.app.all.bean.TopicUploadUtil;
import com.quavivio.app.all.service.ActivityService;
import com.quavivio.app.all.service.TopicService;
import com.quavivio.app.all.widget.TopicHeaderView;
import com.quavivio.app.newbusiness.model.response.CommunitySection;
import com.quavivio.app.newbusiness.model.response.CommunityTopic;
import com.quavivio.app.newbusiness.model.response.CommunityTopics;
import com.quavivio.app.util.CommunityBroadcastUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import standin.server.CommunityPaths;

import static com.quavivio.app.all.community.TopicDetailTest.signInAndFind;
import static com.quavivio.app.all.community.TopicDetailTest.waitFor;
import static com.quavivio.app.all.community.CommunityListsTest.ask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A topic written in CommunityAddTopicActivity is queued: TopicService uploads its pictures and sends it. */
@RunWith(RobolectricTestRunner.class)
public class TopicPostTest extends StandInTest {

    /**
     * Each entry is an operation type and id received from the broadcast listener that the sending
     * test creates.
     */
    private final List<String> ops = new ArrayList<>();

    /**
     * Set by post so a caller can read the writer's result intent after it has finished.
     */
    private CommunityAddTopicActivity writer;

    /** Writes a topic to section s2 as its section screen opens the writer; pictures are files (w x h) to pick. */
    private CommunityAddTopic post(String text, File... pictures) throws Exception {
        // Section s2, which is what the sending test expects to find stored as the topic's
        // section.
        CommunitySection section = new CommunitySection();
        section.setId("s2");
        section.setName("自驾游");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), CommunityAddTopicActivity.class)
                .putExtra("sectionData", section).putExtra(CommunityAddTopicActivity.EXTRA_FROM_SECTION, true);
        return post(open, text, pictures);
    }

    /** Writes a topic in the writer that the intent opens (kept in writer). */
    private CommunityAddTopic post(Intent open, String text, File... pictures) throws Exception {
        // Kept in the field as well as the local, because the square test needs this activity's
        // result after post returns.
        CommunityAddTopicActivity a = writer = AppDriver.start(CommunityAddTopicActivity.class, open).get();
        ((EditText) a.findViewById(R.id.addtopic_edittext)).setText(text);
        if (pictures.length > 0) {
            GridView grid = (GridView) a.findViewById(R.id.addtopic_pic_gridview);
            // getView builds a fresh cell 0, the add button, whose click starts the picker; the
            // live grid's children are not used.
            grid.getAdapter().getView(0, null, grid).findViewById(R.id.item_gridview_addtopic_iv).performClick(); // the add button
            Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
            CameraSdkParameterInfo picked = new CameraSdkParameterInfo();
            ArrayList<String> paths = new ArrayList<>();
            for (File f : pictures) paths.add(f.getAbsolutePath());
            picked.setImage_list(paths);
            Bundle extras = new Bundle();
            extras.putSerializable("extra_camerasdk_parameter", picked);
            shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtras(extras));
            // The add button is always one cell, so more than one cell means at least one picture
            // was taken.
            waitFor("the pictures", () -> grid.getAdapter().getCount() > 1);
        }
        // The count before sending; the new topic should land at this index.
        int queued = TopicUploadUtil.getInstance().getTopics().size();
        a.findViewById(R.id.actionbar_right).performClick();
        // The writer finishes as soon as the topic is queued, without waiting for the upload.
        assertTrue(a.isFinishing());
        assertEquals(queued + 1, TopicUploadUtil.getInstance().getTopics().size());
        // The result carries the topic for the lists; rendering it in a TopicHeaderView shows the
        // sending text where the time would be.
        CommunityTopic shown = (CommunityTopic) shadowOf(a).getResultIntent().getSerializableExtra("topicData");
        TopicHeaderView header = new TopicHeaderView(a);
        header.setData(shown, true);
        assertEquals(a.getString(R.string.topic_sending), ((TextView) header.findViewById(R.id.post_time)).getText().toString());
        // The writer's start of TopicService is only recorded by Robolectric, so the service is
        // built and started by hand from that intent.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(TopicService.class, service).create().startCommand(0, queued + 1);
        return TopicUploadUtil.getInstance().getTopics().get(queued);
    }

    private static File picture(String name, int w, int h) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // A new BufferedImage is all black; only its width and height matter, since they are
        // checked on the server later.
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", f);
        return f;
    }

    @Test
    public void aTopicWrittenInTheSquareWithTwoPicturesShowsThemThere() throws Exception {
        TabCommunityActivity tab = CommunityTabTest.bootToCommunityTab();
        CommunityMainFragment main = CommunityTabTest.main(tab);
        // The action bar's right button opens a popup menu whose topic entry starts the writer.
        main.getView().findViewById(R.id.actionbar_right).performClick();
        main.rightPopupMenu.getContentView().findViewById(R.id.community_menu_topic).performClick();
        ShadowActivity.IntentForResult write;
        // Skips any other activities started for a result until the writer's intent comes up.
        do {
            write = shadowOf(tab).getNextStartedActivityForResult();
        } while (!write.intent.getComponent().getClassName().equals(CommunityAddTopicActivity.class.getName()));
        // the pictures are held at the server until the viewer is seen: meanwhile they show from the device
        CountDownLatch held = hold("/community/topic/image", 30);
        CommunityAddTopic topic = post(write.intent, "周末洗车", picture("a.png", 640, 480), picture("b.png", 300, 400));
        // Handing the writer's result back to the tab makes the square insert the local topic
        // before it is sent.
        shadowOf(tab).receiveResult(write.intent, Activity.RESULT_OK, shadowOf(writer).getResultIntent());
        SquareFragment square = CommunityTabTest.square(tab);
        assertEquals(topic.getId(), square.topicList.get(0).getId()); // shown at once, while it is sent
        // a picture still on the device opens in the viewer through the app's provider, where the viewer can read it
        ListView rows = square.pullRefreshView.getRefreshableView();
        int row = 0;
        while (rows.getItemAtPosition(row) != square.topicList.get(0)) row++;
        int sending = row;
        // getChildAt counts only the visible children, so the position is offset by the first
        // visible position.
        waitFor("my topic", () -> rows.getChildAt(sending - rows.getFirstVisiblePosition()) != null && "周末洗车".equals(((TextView)
                rows.getChildAt(sending - rows.getFirstVisiblePosition()).findViewById(R.id.content)).getText().toString()));
        GridView grid = rows.getChildAt(sending - rows.getFirstVisiblePosition()).findViewById(R.id.totpic_images);
        waitFor("my pictures", () -> grid.getChildCount() == 2);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent viewer;
        // Skips the other recorded starts until the picture viewer's VIEW intent.
        do viewer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (!Intent.ACTION_VIEW.equals(viewer.getAction()));
        assertEquals("content", viewer.getData().getScheme());
        // The viewer gets a content URI that the resolver can open, not a file path on the device.
        assertNotNull(tab.getContentResolver().openInputStream(viewer.getData()));
        // Releases the held uploads so the topic can be sent.
        held.countDown();
        // topicLocNetIdMap maps the local id to the server's id once the topic is sent.
        waitFor("sent", () -> AllOnlineApp.topicLocNetIdMap.get(topic.getId()) != null);
        CommunityPaths.Topic posted = server.community.topics.get(AllOnlineApp.topicLocNetIdMap.get(topic.getId()));
        assertEquals("0", posted.section); // no section: the city's square
        assertEquals("440300", posted.citycode);
        // A pull down refreshes the square from the server.
        CommunityTabTest.pull(square.pullRefreshView, false);
        // Waits until the top topic carries the server's id and its first picture is an http
        // address, i.e. the uploaded copy.
        waitFor("the square again", () -> square.topicList.get(0).getId().equals(posted.id)
                && square.topicList.get(0).getPictures().get(0).getPicture().startsWith("http"));
        assertEquals(2, square.topicList.get(0).getPictures().size());
        // 300 is the width of b.png, the second picture written above.
        assertEquals(300, square.topicList.get(0).getPictures().get(1).getWidth());
        // its pictures show in the square, and so do the seeded t1's (next in the list), then in its detail
        int mine = square.items.indexOf(square.topicList.get(0)) + 1; // after the header row
        waitFor("the pictures in the square", () -> shown(rows.getChildAt(mine - rows.getFirstVisiblePosition())) == 2);
        sideBySide(rows.getChildAt(mine - rows.getFirstVisiblePosition()));
        assertEquals("t1", square.topicList.get(1).getId());
        // Scrolls so t1's row is the first visible child, where getChildAt(0) finds it.
        rows.setSelection(mine + 1);
        waitFor("t1's pictures", () -> rows.getFirstVisiblePosition() == mine + 1 && shown(rows.getChildAt(0)) == 2);
        // The position passed is t1's row, the one after the new topic's row.
        rows.performItemClick(null, mine, 0);
        CommunityTopicDetailActivity detail = CommunityTabTest.next(CommunityTopicDetailActivity.class);
        waitFor("the pictures in the detail", () -> shown(detail.findViewById(R.id.topicContent)) == 2);
        sideBySide(detail.findViewById(R.id.topicContent));
    }

    /** The first two picture cells of the grid under v stand in one row, the second right of the first. */
    private static void sideBySide(View v) {
        ViewGroup grid = v.findViewById(R.id.totpic_images);
        assertEquals(grid.getChildAt(0).getTop(), grid.getChildAt(1).getTop());
        assertTrue(grid.getChildAt(0).getRight() + " > " + grid.getChildAt(1).getLeft(),
                grid.getChildAt(0).getRight() <= grid.getChildAt(1).getLeft());
    }

    /** How many pictures under v show as Glide decoded them (not its placeholder or error image). */
    private static int shown(View v) {
        // A ThumbnailImageView counts as one when its image view holds a decoded picture; other
        // views are searched through their children, and views that are not groups add nothing.
        if (v instanceof ThumbnailImageView) return CommunityTabTest.decoded(((ThumbnailImageView) v).getImageView()) ? 1 : 0;
        int n = 0;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) n += shown(((ViewGroup) v).getChildAt(i));
        return n;
    }

    /** The pictures are picked and decoded with native graphics, as on a device; nothing here loads the IM library. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aTopicWithTwoPicturesIsSentAndOneThatFailsIsResent() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Only the sign-in is needed here; the topic it returns is not used.
        signInAndFind("t1");
        // The override records every operation broadcast while the test runs into ops.
        new CommunityBroadcastUtils(app) {
            @Override
            public void onOperation(OpType type, OpObj obj, String id, Serializable value) {
                ops.add(type + " " + id);
            }
        };

        // two pictures, and a third that is no longer on the device: it is left out with a word
        File gone = new File(app.getCacheDir(), "gone.png");
        CommunityAddTopic first = post("新车提车啦", picture("a.png", 640, 480), picture("b.png", 300, 400), gone);
        // The writer warns about the missing file and keeps the two that exist.
        assertTrue(ShadowToast.getTextOfLatestToast().contains(app.getString(R.string.image_path_null)));
        // The sent operation's id is the local id, a comma, then the server's id for the topic.
        waitFor("sent", () -> ops.contains("TOPIC_SENDED " + first.getId() + ","
                + AllOnlineApp.topicLocNetIdMap.get(first.getId())));
        String sentId = AllOnlineApp.topicLocNetIdMap.get(first.getId());
        CommunityPaths.Topic posted = server.community.topics.get(sentId);
        assertEquals("新车提车啦", posted.content);
        assertEquals("s2", posted.section);
        // Two pictures, not three: the missing file was left out before upload.
        assertEquals(2, posted.pictures.size());
        assertEquals(400, posted.pictures.get(1).getAsJsonObject().get("height").getAsInt());
        // A sent topic leaves the upload queue.
        assertTrue(TopicUploadUtil.getInstance().getTopics().isEmpty());
        ActivityService s = ActivityService.getInstance(app);
        CommunityTopics square = (CommunityTopics) ask(() -> s.getSquareTopics(0, "tk-zhangsan",
                AllOnlineApp.getCommunityUser().getQuerycity(), "1", 0, "0", 0, 15)).mResult;
        // The newest topic comes first in the square, and its author is the user signed in above.
        assertEquals(sentId, square.getTopics().get(0).getId());
        assertEquals("张三", square.getTopics().get(0).getUser().getName());

        // the stand-in cannot be reached: the topic is marked failed and the lists are told
        AllOnlineApp.sHost = "127.0.0.1:1";
        CommunityAddTopic second = post("第二条");
        waitFor("marked failed", () -> ops.contains("TOPIC_SEND_FAILED " + second.getId()));
        // The failed topic stays in the queue with its state set, so it can be sent again.
        assertEquals(CommunityTopicState.FAILED, TopicUploadUtil.getInstance().getTopic(second.getId()).getState());

        // resent on the way of a new topic, with the stand-in back
        AllOnlineApp.sHost = "127.0.0.1:" + server.port();
        // The service is started for a new topic but given the failed topic's id, and sends that
        // one.
        Intent resend = new Intent(app, TopicService.class).putExtra(TopicService.EXTRA_STATE, TopicService.STATE_NEW)
                .putExtra(TopicService.EXTRA_TOPIC_ID, second.getId());
        // The start id of 3 has no part in the checks.
        Robolectric.buildService(TopicService.class, resend).create().startCommand(0, 3);
        waitFor("resent", () -> AllOnlineApp.topicLocNetIdMap.get(second.getId()) != null);
        assertEquals("第二条", server.community.topics.get(AllOnlineApp.topicLocNetIdMap.get(second.getId())).content);
    }
}
