// Part of the backend stand-in used for tests and the start command (it stands in for the app's backend servers).
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A topic's detail screen: the topic as it is now, its replies a page at a time (oldest first),
 * replying with text and pictures, praising and unpraising a topic or a reply, deleting one's own
 * topic or reply, and the users who praised a topic (newest first).
 */
public class TopicPaths {
    public static final int TOPIC_GONE = 2006;
    public static final int NO_AUTHORITY = 2011;

    private final StandInServer server;
    private final CommunityPaths community;

    TopicPaths(StandInServer server, CommunityPaths community) {
        this.server = server;
        this.community = community;
    }

    private String me(JsonObject p) throws ApiError {
        String uid = community.uidOf(p);
        if (uid == null) throw new ApiError(ApiError.TOKEN, "请先登录社区");
        return uid;
    }

    private CommunityPaths.Topic topic(String id) throws ApiError {
        CommunityPaths.Topic t = community.topics.get(id);
        if (t == null) throw new ApiError(TOPIC_GONE, "话题不存在");
        return t;
    }

    /** The topic's reply of the id, or null. */
    private static CommunityPaths.Reply reply(CommunityPaths.Topic t, String id) {
        for (CommunityPaths.Reply r : t.replies) if (r.id.equals(id)) return r;
        return null;
    }

    private static JsonObject readpos(double pointer, String id) {
        JsonObject o = new JsonObject();
        o.addProperty("pointer", pointer);
        o.addProperty("id", id);
        return o;
    }

    void register() {
        server.on("/community/topic/detail", p -> {
            synchronized (community) {
                return community.json(topic(StandInServer.str(p, "topicId")), community.uidOf(p));
            }
        });
        server.on("/community/topic/replies", p -> {
            synchronized (community) {
                CommunityPaths.Topic t = topic(StandInServer.str(p, "topicId"));
                int size = (int) StandInServer.optNum(p, "size");
                if (size <= 0) size = 30;
                int from = 0;
                if (StandInServer.optNum(p, "pointer") > 0) {
                    String after = StandInServer.opt(p, "readposId");
                    for (int i = 0; i < t.replies.size(); i++) if (t.replies.get(i).id.equals(after)) from = i + 1;
                }
                String me = community.uidOf(p);
                JsonArray page = new JsonArray();
                CommunityPaths.Reply last = null;
                for (int i = from; i < t.replies.size() && i < from + size; i++) {
                    last = t.replies.get(i);
                    page.add(community.json(last, me));
                }
                JsonObject d = new JsonObject();
                d.add("readpos", last == null ? readpos(StandInServer.optNum(p, "pointer"), StandInServer.opt(p, "readposId"))
                        : readpos(last.time, last.id));
                d.add("reply", page);
                return d;
            }
        });
        server.on("/community/topic/reply", p -> {
            String uid = me(p);
            synchronized (community) {
                CommunityPaths.Topic t = topic(StandInServer.str(p, "topicId"));
                String content = StandInServer.opt(p, "content");
                JsonArray pictures = community.served(CommunityPaths.pictures(StandInServer.opt(p, "pics")));
                if (content.trim().isEmpty() && pictures.size() == 0 && StandInServer.opt(p, "redpacketId").isEmpty()) {
                    throw ApiError.param("回复内容不能为空");
                }
                CommunityPaths.Reply r = new CommunityPaths.Reply();
                int floor = 0;
                for (CommunityPaths.Reply old : t.replies) floor = Math.max(floor, old.floor);
                r.floor = floor + 1;
                r.id = t.id + "-r" + r.floor;
                r.uid = uid;
                String to = StandInServer.opt(p, "toUserId");
                r.toUid = to.isEmpty() || "0".equals(to) ? null : to;
                r.content = content;
                r.pictures = pictures;
                r.time = System.currentTimeMillis() / 1000;
                t.replies.add(r);
                return community.json(r, uid);
            }
        });
        server.on("/community/praise", p -> {
            String uid = me(p);
            String id = StandInServer.str(p, "id");
            boolean on = StandInServer.optNum(p, "praiseFlag") > 0;
            synchronized (community) {
                for (CommunityPaths.Topic t : community.topics.values()) {
                    if (t.id.equals(id)) {
                        if (on) t.praise.add(uid); else t.praise.remove(uid);
                        return null;
                    }
                    CommunityPaths.Reply r = reply(t, id);
                    if (r != null) {
                        if (on) r.praise.add(uid); else r.praise.remove(uid);
                        return null;
                    }
                }
            }
            throw new ApiError(TOPIC_GONE, "话题不存在");
        });
        server.on("/community/delete", p -> {
            String uid = me(p);
            String id = StandInServer.str(p, "id");
            String topicId = StandInServer.opt(p, "topicId");
            synchronized (community) {
                if (topicId.isEmpty() || "0".equals(topicId)) {
                    CommunityPaths.Topic t = topic(id);
                    if (!t.uid.equals(uid)) throw new ApiError(NO_AUTHORITY, "没有权限");
                    community.topics.remove(id);
                } else {
                    CommunityPaths.Topic t = topic(topicId);
                    CommunityPaths.Reply r = reply(t, id);
                    if (r == null) throw ApiError.param("回复不存在");
                    if (!r.uid.equals(uid)) throw new ApiError(NO_AUTHORITY, "没有权限");
                    t.replies.remove(r);
                }
                return null;
            }
        });
        server.on("/community/topic/praiseUsers", p -> {
            synchronized (community) {
                CommunityPaths.Topic t = topic(StandInServer.str(p, "topicId"));
                List<String> users = new ArrayList<>(t.praise);
                java.util.Collections.reverse(users);
                int size = (int) StandInServer.optNum(p, "size");
                if (size <= 0) size = 20;
                int from = (int) StandInServer.optNum(p, "pointer");
                JsonArray page = new JsonArray();
                for (int i = from; i < users.size() && i < from + size; i++) page.add(community.user(users.get(i)));
                JsonObject d = new JsonObject();
                int next = Math.min(users.size(), from + size);
                d.add("readpos", readpos(next, next == 0 ? "0" : users.get(next - 1)));
                d.add("users", page);
                return d;
            }
        });
    }
}
