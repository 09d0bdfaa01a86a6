// Part of the backend stand-in used for tests and the start command (it stands in for the app's backend servers).
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The community lists of the newer interface and the messages to a user: one section with its
 * counts, a section's topics (paged like the other topic lists), the city's sections, and the
 * comments and praises that others gave a user's topics (newest first, the unread ones first when
 * asked; what a user was shown that way counts as read).
 */
public class CommunityListPaths {
    private final StandInServer server;
    private final CommunityPaths community;
    /** uid -> the ids of the comments and praises the user has read. */
    public final Map<String, Set<String>> read = new HashMap<>();

    CommunityListPaths(StandInServer server, CommunityPaths community) {
        this.server = server;
        this.community = community;
    }

    /** One comment (type 1) or praise (type 2) of another user on a topic. */
    private static class Note {
        String id, uid, content;
        int type;
        long time;
        CommunityPaths.Topic topic;
    }

    private List<Note> notesTo(String uid) {
        List<Note> list = new ArrayList<>();
        for (CommunityPaths.Topic t : community.topics.values()) {
            if (!t.uid.equals(uid)) continue;
            for (CommunityPaths.Reply r : t.replies) {
                if (r.uid.equals(uid)) continue;
                Note n = new Note();
                n.id = r.id;
                n.uid = r.uid;
                n.content = r.content;
                n.type = 1;
                n.time = r.time;
                n.topic = t;
                list.add(n);
            }
            int i = 0;
            for (String u : t.praise) {
                i++;
                if (u.equals(uid)) continue;
                Note n = new Note();
                n.id = t.id + "-p" + u;
                n.uid = u;
                n.type = 2;
                n.time = t.time + i;
                n.topic = t;
                list.add(n);
            }
        }
        list.sort(Comparator.comparingLong((Note n) -> -n.time).thenComparing(n -> n.id));
        return list;
    }

    private String me(JsonObject p) throws ApiError {
        String uid = community.uidOf(p);
        if (uid == null) throw new ApiError(ApiError.TOKEN, "请先登录社区");
        return uid;
    }

    void register() {
        server.on("/community/comments", p -> {
            String uid = me(p);
            boolean latest = StandInServer.optNum(p, "latest") == 1;
            double pointer = StandInServer.optNum(p, "pointer");
            int size = (int) StandInServer.optNum(p, "size");
            if (size <= 0) size = 15;
            Set<String> seen;
            synchronized (read) {
                seen = read.computeIfAbsent(uid, k -> new HashSet<>());
            }
            List<Note> all = notesTo(uid);
            int unread = 0;
            List<Note> list = new ArrayList<>();
            for (Note n : all) {
                boolean isUnread = !seen.contains(n.id);
                if (isUnread) unread++;
                if ((!latest || isUnread) && (pointer <= 0 || n.time < pointer)) list.add(n);
            }
            JsonArray page = new JsonArray();
            Note last = null;
            for (int i = 0; i < list.size() && i < size; i++) {
                last = list.get(i);
                JsonObject o = new JsonObject();
                o.addProperty("type", last.type);
                if (last.content != null) o.addProperty("content", last.content);
                o.addProperty("timestamp", last.time);
                o.add("user", community.user(last.uid));
                o.add("topic", community.json(last.topic, uid));
                page.add(o);
                if (latest) synchronized (read) { seen.add(last.id); }
            }
            JsonObject readpos = new JsonObject();
            double next = last == null ? pointer : last.time;
            boolean end = true; // nothing at all (read or not) comes after the page
            for (Note n : all) if (next <= 0 || n.time < next) end = false;
            readpos.addProperty("pointer", next);
            readpos.addProperty("id", last == null ? "0" : last.id);
            readpos.addProperty("end", end);
            JsonObject d = new JsonObject();
            d.add("comment", page);
            d.add("readpos", readpos);
            d.addProperty("unread_count", unread);
            return d;
        });
        server.on("/community/section", p -> {
            JsonObject s = community.sections.get(StandInServer.str(p, "sectionId"));
            if (s == null) throw ApiError.param("版块不存在");
            return community.section(s);
        });
        server.on("/community/section/topics", p -> {
            String section = StandInServer.str(p, "sectionId");
            if (!community.sections.containsKey(section)) throw ApiError.param("版块不存在");
            return community.page(p, t -> t.section.equals(section));
        });
        server.on("/community/sectionList", p -> {
            String city = StandInServer.str(p, "querycity");
            JsonArray list = new JsonArray();
            for (JsonObject s : community.sections.values()) {
                if (s.get("citycode").getAsString().equals(city)) list.add(community.section(s));
            }
            JsonObject readpos = new JsonObject();
            readpos.addProperty("pointer", 0);
            readpos.addProperty("id", "0");
            readpos.addProperty("end", true);
            JsonObject d = new JsonObject();
            d.add("readpos", readpos);
            d.add("sections", list);
            return d;
        });
    }
}
