package com.quavivio.app.all.community;

import android.content.Context;
import android.content.Intent;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.AppDriver;
import com.quavivio.app.all.StandInTest;
import com.quavivio.app.all.bean.CommunityAddTopic;
import com.quavivio.app.all.bean.CommunityTopicState;
import com.quavivio.app.all.bean.TopicUploadUtil;
import com.quavivio.app.all.service.ActivityService;
import com.quavivio.app.all.service.TopicService;
import com.quavivio.app.newbusiness.model.response.CommunityImageInfo;
import com.quavivio.app.newbusiness.model.response.CommunitySection;
import com.quavivio.app.newbusiness.model.response.CommunityTopic;
import com.quavivio.app.newbusiness.model.response.CommunityTopics;
import com.quavivio.app.util.CommunityBroadcastUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.server.CommunityPaths;

import static com.quavivio.app.all.community.CommunityListsTest.ask;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Posting a topic as CommunityAddTopicActivity queues it: TopicService uploads its pictures and sends it. */
@RunWith(RobolectricTestRunner.class)
public class TopicPostTest extends StandInTest {

    private final List<String> ops = new ArrayList<>();

    /** The topic as CommunityAddTopicActivity packs it, queued for the service. */
    private static CommunityAddTopic queue(String content, String... pictures) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ArrayList<CommunityImageInfo> images = new ArrayList<>();
        for (String name : pictures) {
            File f = new File(app.getCacheDir(), name);
            Files.write(f.toPath(), name.getBytes("UTF-8"));
            CommunityImageInfo info = new CommunityImageInfo();
            info.setSource_image(f.getAbsolutePath());
            info.setWidth(320);
            info.setHeight(240);
            images.add(info);
        }
        CommunitySection section = new CommunitySection();
        section.setId("s2");
        CommunityAddTopic topic = new CommunityAddTopic(System.nanoTime() + "", "0", "s2", "0", null,
                AllOnlineApp.getCommunityUser().getQuerycity(), content, images, System.currentTimeMillis() / 1000,
                AllOnlineApp.getCommunityUser(), section, CommunityTopicState.SENDING);
        TopicUploadUtil.getInstance().addTopic(topic);
        return topic;
    }

    private void waitForOp(String op) throws Exception {
        for (int i = 0; i < 200 && !ops.contains(op); i++) AppDriver.step();
        assertTrue(ops + " lacks " + op, ops.contains(op));
    }

    @Test
    public void aTopicWithTwoPicturesIsSentAndOneThatFailsIsResent() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AllOnlineApp.sHost = "127.0.0.1:" + server.port();
        synchronized (server.state) {
            server.state.tokens.put("tk-zhangsan", "zhangsan");
        }
        ActivityService s = ActivityService.getInstance(app);
        ask(() -> s.loginCommunity(0, "tk-zhangsan", "", "张三"));
        new CommunityBroadcastUtils(app) {
            @Override
            public void onOperation(OpType type, OpObj obj, String id, Serializable value) {
                ops.add(type + " " + id);
            }
        };

        CommunityAddTopic first = queue("新车提车啦", "a.png", "b.png");
        Robolectric.buildService(TopicService.class).create().startCommand(0, 1);
        String sentId = AllOnlineApp.topicLocNetIdMap.get(first.getId());
        for (int i = 0; i < 200 && (sentId = AllOnlineApp.topicLocNetIdMap.get(first.getId())) == null; i++) {
            AppDriver.step();
        }
        waitForOp("TOPIC_SENDED " + first.getId() + "," + sentId);
        CommunityPaths.Topic posted = server.community.topics.get(sentId);
        assertEquals("新车提车啦", posted.content);
        assertEquals(2, posted.pictures.size());
        String path = posted.pictures.get(0).getAsJsonObject().get("picture").getAsString();
        assertArrayEquals("a.png".getBytes("UTF-8"), server.community.uploads.get(path));
        assertTrue(TopicUploadUtil.getInstance().getTopics().isEmpty());
        CommunityTopics square = (CommunityTopics) ask(() -> s.getSquareTopics(0, "tk-zhangsan",
                AllOnlineApp.getCommunityUser().getQuerycity(), "1", 0, "0", 0, 15)).mResult;
        CommunityTopic top = square.getTopics().get(0);
        assertEquals(sentId, top.getId());
        assertEquals("张三", top.getUser().getName());

        // the stand-in cannot be reached: the topic is marked failed and the lists are told
        AllOnlineApp.sHost = "127.0.0.1:1";
        CommunityAddTopic second = queue("第二条");
        Robolectric.buildService(TopicService.class).create().startCommand(0, 2);
        waitForOp("TOPIC_SEND_FAILED " + second.getId());
        assertEquals(CommunityTopicState.FAILED, TopicUploadUtil.getInstance().getTopic(second.getId()).getState());

        // resent on the way of a new topic, with the stand-in back
        AllOnlineApp.sHost = "127.0.0.1:" + server.port();
        Intent resend = new Intent(app, TopicService.class).putExtra(TopicService.EXTRA_STATE, TopicService.STATE_NEW)
                .putExtra(TopicService.EXTRA_TOPIC_ID, second.getId());
        Robolectric.buildService(TopicService.class, resend).create().startCommand(0, 3);
        for (int i = 0; i < 200 && AllOnlineApp.topicLocNetIdMap.get(second.getId()) == null; i++) AppDriver.step();
        assertEquals("第二条", server.community.topics.get(AllOnlineApp.topicLocNetIdMap.get(second.getId())).content);
    }
}
