/*
 * Calls the community requests of ActivityService directly, with no screen, and checks the decoded
 * results against the test server's data. ask adds a callback, sends one request, steps the app
 * until the answer tagged with that request's id arrives, then removes the callback. signIn seeds
 * an access token on the server. The test logs zhangsan in to the community, pages through the
 * square, reads the recommend list and the sections, and ends with a request the server refuses.
 */
package com.quavivio.app.all.community;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.AppDriver;
import com.quavivio.app.all.StandInTest;
import com.quavivio.app.all.service.ActivityService;
import com.quavivio.app.framework.app.Result;
import com.quavivio.app.newbusiness.model.response.CommunitySection;
import com.quavivio.app.newbusiness.model.response.CommunitySections;
import com.quavivio.app.newbusiness.model.response.CommunityTopic;
import com.quavivio.app.newbusiness.model.response.CommunityTopics;
import com.quavivio.app.newbusiness.model.response.CommunityUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The community requests the topic lists and sections rest on: the city of the login, paging, sections. */
@RunWith(RobolectricTestRunner.class)
public class CommunityListsTest extends StandInTest {

    /** Sends one request and waits for its answer, as the lists' callbacks receive it. */
    static Result ask(IntSupplier request) throws InterruptedException {
        // One-element arrays let the callback lambda write the answer and read the id, which a
        // captured local could not.
        Result[] answer = new Result[1];
        ActivityService service = ActivityService.getInstance(RuntimeEnvironment.getApplication());
        int[] id = {-1};
        ActivityService.RequestCallback callback = (i, r) -> {
            if (i == id[0]) answer[0] = r;
        };
        // The callback is in place before the request is sent, and matching on the returned id
        // keeps answers to other requests from being taken.
        service.addCallback(callback);
        id[0] = request.getAsInt();
        // The loop gives up after 200 steps and returns null, so a missing answer fails at the
        // caller's first field access.
        for (int i = 0; i < 200 && answer[0] == null; i++) AppDriver.step();
        service.removeCallback(callback);
        return answer[0];
    }

    private static List<String> ids(Result r) {
        List<String> ids = new ArrayList<>();
        // The cast assumes a topic-list answer; any other result type throws ClassCastException.
        for (CommunityTopic t : ((CommunityTopics) r.mResult).getTopics()) ids.add(t.getId());
        return ids;
    }

    @Test
    public void theSquarePagesTheCityTopicsNewestFirstAndTheSectionsCountThem() throws Exception {
        // Points the app's requests at the local server's port.
        AllOnlineApp.sHost = "127.0.0.1:" + server.port();
        ActivityService s = ActivityService.getInstance(RuntimeEnvironment.getApplication());
        String token = signIn("zhangsan");
        Result login = ask(() -> s.loginCommunity(0, token, "", "张三"));
        CommunityUser me = AllOnlineApp.getCommunityUser();
        assertTrue(login.success);
        // The login fills the community user, whose query city 440300 every later list request
        // passes.
        assertEquals("440300", me.getQuerycity());

        Result first = ask(() -> s.getSquareTopics(0, token, me.getQuerycity(), "1", 0, "0", 0, 3));
        assertEquals(2556, first.apiCode);
        assertEquals(java.util.Arrays.asList("t1", "t2", "t3"), ids(first));
        CommunityTopic t1 = ((CommunityTopics) first.mResult).getTopics().get(0);
        assertEquals(2, t1.getPictures().size());
        assertEquals("王小明", t1.getUser().getName());
        CommunityTopics page = (CommunityTopics) first.mResult;
        // The next page is asked from the pointer and id the first answer's readpos returned, so
        // paging resumes after t3 instead of starting over.
        Result more = ask(() -> s.getSquareTopics(0, token, me.getQuerycity(), "1",
                page.getReadpos().getPointer(), page.getReadpos().getId(), 0, 3));
        assertEquals(java.util.Arrays.asList("t4", "t5"), ids(more)); // t6 is in Guangzhou

        Result recommend = ask(() -> s.getRecommendTopics(0, token, me.getQuerycity(), "1", 0, 0, "0", 1, 15, 0, 0));
        assertEquals(java.util.Arrays.asList("t1", "t2", "t3", "t5"), ids(recommend)); // t4 has no praise or reply

        // The section list is asked with the community user's ticket, not the access token the
        // topic lists use.
        Result sections = ask(() -> s.requestSectionList(0, me.getTicket(), me.getQuerycity(), 0, "0", 0));
        List<CommunitySection> list = ((CommunitySections) sections.mResult).getSections();
        assertEquals(3, list.size());
        assertEquals("深圳车友会", list.get(0).getName());
        assertEquals(2, list.get(0).getTopic_count());
        assertEquals(1, list.get(0).getClassic_topic_count());

        // a harmless mistake: no city asked
        Result refused = ask(() -> s.getSquareTopics(0, token, "", "1", 0, "0", 0, 3));
        assertTrue(!refused.success && refused.statusCode != -10);
    }

    /** The account's access token, as its login hands one out. */
    private static String signIn(String account) {
        // The token map is written holding server.state, the lock every test here takes before
        // touching server data.
        synchronized (server.state) {
            server.state.tokens.put("tk-" + account, account);
        }
        // The token is "tk-" plus the account, so zhangsan gets tk-zhangsan, which the server maps
        // back to zhangsan.
        return "tk-" + account;
    }
}
