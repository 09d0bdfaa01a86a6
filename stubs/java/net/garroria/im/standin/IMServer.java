/*
 * Stands in for the GM IM server, which libimclient talks to and which cannot be had here: its
 * users, chat rooms and room members, in memory, seeded from stubs/imclient/seed.json; the backend
 * stand-in's community logins make their users known with the tickets they issue. The engine
 * stand-in (IMEngine) asks it what a server would answer; room messages go through it, and it
 * relays them to the member logged in on this device. A test makes another member speak with
 * speak().
 */
package net.garroria.im.standin;

import com.google.gson.Gson;

import net.garroria.im.GMError;
import net.garroria.im.chat.GMChatRoom;
import net.garroria.im.chat.GMChatroomMemberInfo;
import net.garroria.im.chat.GMConstant;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class IMServer {

    static final class User {
        long uid;
        String nickname;
        String avatar;
        String ticket;
    }

    static final class Room {
        long id;
        String subject;
        String description;
        long owner;
        double lat;
        double lng;
        int mode;
        int max;
        long[] members;
        /** Members who turned the room's push off. */
        final Set<Long> unpushed = new HashSet<>();
        /** Members in joining order, with the nickname and avatar each gave on joining. */
        final Map<Long, User> joined = new LinkedHashMap<>();
    }

    private static final class Seed {
        List<User> users;
        List<Room> rooms;
    }

    private static IMServer instance;

    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<Long, Room> rooms = new LinkedHashMap<>();
    private long nextServerMsgId = 1;

    public static synchronized IMServer get() {
        if (instance == null) {
            instance = new IMServer();
        }
        return instance;
    }

    /** Back to the seed: the next get() reads it again. */
    static synchronized void reset() {
        instance = null;
    }

    private IMServer() {
        try (Reader in = new InputStreamReader(IMServer.class.getResourceAsStream("seed.json"), "UTF-8")) {
            Seed seed = new Gson().fromJson(in, Seed.class);
            for (User u : seed.users) {
                users.put(u.uid, u);
            }
            for (Room r : seed.rooms) {
                for (long m : r.members) {
                    r.joined.put(m, copy(users.get(m)));
                }
                rooms.put(r.id, r);
            }
        } catch (Exception e) {
            throw new IllegalStateException("IM stand-in seed", e);
        }
    }

    private static User copy(User u) {
        User c = new User();
        c.uid = u.uid;
        c.nickname = u.nickname;
        c.avatar = u.avatar;
        return c;
    }

    synchronized int checkLogin(long uid, String ticket) {
        User u = users.get(uid);
        if (u == null) {
            return GMError.ERROR_USER_NOT_FOUND;
        }
        return u.ticket != null && u.ticket.equals(ticket) ? GMError.ERROR_OK : GMError.ERROR_USER_AUTHENTICATION_FAILED;
    }

    /**
     * A community login of the backend (the same server) makes its user known here: the ticket it
     * issued is the user's IM password from then on; a user new here takes the name given.
     */
    public synchronized void register(long uid, String nickname, String ticket) {
        User u = users.get(uid);
        if (u == null) {
            u = new User();
            u.uid = uid;
            u.nickname = nickname;
            users.put(uid, u);
        }
        u.ticket = ticket;
    }

    /** The ids of all rooms, in the seed's order. */
    synchronized List<Long> roomIds() {
        return new ArrayList<>(rooms.keySet());
    }

    /**
     * The room as the server describes it to a user, with its members when asked; null when there
     * is no such room.
     */
    public synchronized GMChatRoom roomInfo(long roomId, long viewer, boolean withMembers) {
        Room r = rooms.get(roomId);
        if (r == null) {
            return null;
        }
        GMChatRoom info = new GMChatRoom(r.subject);
        info.setChatroomId(r.id);
        info.setDescription(r.description);
        info.setOwner(r.owner);
        info.setLatitude(r.lat);
        info.setLongitude(r.lng);
        info.setIntModeType(r.mode);
        info.setMaxOccupantsCount(r.max);
        info.setOccupantsCount(r.joined.size());
        info.setPushEnable(!r.unpushed.contains(viewer));
        info.setPermissionType(r.owner == viewer ? GMConstant.PermissionType.OWNER
                : r.joined.containsKey(viewer) ? GMConstant.PermissionType.MEMBER : GMConstant.PermissionType.NONE);
        if (withMembers) {
            info.setMemberList(memberInfos(roomId));
        }
        return info;
    }

    /** The members of a room in joining order, as the SDK describes them. */
    synchronized List<GMChatroomMemberInfo> memberInfos(long roomId) {
        List<GMChatroomMemberInfo> list = new ArrayList<>();
        Room r = rooms.get(roomId);
        if (r != null) {
            for (User u : r.joined.values()) {
                GMChatroomMemberInfo m = new GMChatroomMemberInfo();
                m.setUid(u.uid);
                m.setNickname(u.nickname);
                m.setAvatar(u.avatar);
                list.add(m);
            }
        }
        return list;
    }

    synchronized int roomMode(long roomId) {
        Room r = rooms.get(roomId);
        return r == null ? 0 : r.mode;
    }

    public synchronized boolean isMember(long roomId, long uid) {
        Room r = rooms.get(roomId);
        return r != null && r.joined.containsKey(uid);
    }

    /** Joins a user under the nickname and avatar given, or the user's own when none is given. */
    synchronized int join(long roomId, long uid, String nickname, String avatar) {
        Room r = rooms.get(roomId);
        if (r == null) {
            return GMError.ERROR_CHATROOM_NOT_EXIST;
        }
        User member = r.joined.get(uid);
        boolean already = member != null;
        if (!already && r.joined.size() >= r.max) {
            return GMError.ERROR_CHATROOM_MEMBERS_FULL;
        }
        if (!already) {
            member = copy(users.get(uid));
            r.joined.put(uid, member);
        }
        if (nickname != null && !nickname.isEmpty()) {
            member.nickname = nickname;
        }
        if (avatar != null && !avatar.isEmpty()) {
            member.avatar = avatar;
        }
        return already ? GMError.ERROR_CHATROOM_ALREADY_JOINED : GMError.ERROR_OK;
    }

    /** ERROR_OK when the room is there and the user is in it, else the error saying which is not. */
    private static int membership(Room r, long uid) {
        return r == null ? GMError.ERROR_CHATROOM_NOT_EXIST
                : r.joined.containsKey(uid) ? GMError.ERROR_OK : GMError.ERROR_CHATROOM_NOT_JOINED;
    }

    /** A member turns the room's push on or off for itself. */
    synchronized int setPush(long roomId, long uid, boolean enable) {
        Room r = rooms.get(roomId);
        int code = membership(r, uid);
        if (code == GMError.ERROR_OK) {
            if (enable) {
                r.unpushed.remove(uid);
            } else {
                r.unpushed.add(uid);
            }
        }
        return code;
    }

    /** The owner may leave only when the client allows owners to leave. */
    synchronized int leave(long roomId, long uid, boolean ownerMayLeave) {
        Room r = rooms.get(roomId);
        int code = membership(r, uid);
        if (code != GMError.ERROR_OK) {
            return code;
        }
        if (r.owner == uid && !ownerMayLeave) {
            return GMError.ERROR_CHATROOM_PERMISSION_DENIED;
        }
        r.joined.remove(uid);
        return GMError.ERROR_OK;
    }

    /**
     * Takes a message from a user to a room or to another user: gives it its server id and server
     * time (seconds). Returns the error code and fills ids[0] with the server id, ids[1] with the
     * time.
     */
    synchronized int post(boolean toRoom, long to, long from, long[] ids) {
        if (toRoom) {
            Room r = rooms.get(to);
            if (r == null) {
                return GMError.ERROR_CHATROOM_NOT_EXIST;
            }
            if (!r.joined.containsKey(from)) {
                return GMError.ERROR_CHATROOM_NOT_JOINED;
            }
        } else if (!users.containsKey(to)) {
            return GMError.ERROR_USER_NOT_FOUND;
        }
        ids[0] = nextServerMsgId++;
        ids[1] = System.currentTimeMillis() / 1000;
        return GMError.ERROR_OK;
    }

    /**
     * Another member says something in a room (what a test calls to play the other side): the
     * message reaches this device when its user is in the room. Returns the error code.
     */
    public int speak(long roomId, long fromUid, String text) {
        long[] ids = new long[2];
        int code = post(true, roomId, fromUid, ids);
        if (code == GMError.ERROR_OK) {
            IMEngine.receiveText(roomId, roomMode(roomId), fromUid, ids[0], ids[1], text);
        }
        return code;
    }

    /**
     * The device of a voice room sends a clip it recorded (seconds long, its sound at url): it
     * speaks as the room itself (from = the room id), the way the app expects a device's voice.
     * Returns the error code.
     */
    public int deviceVoice(long roomId, int seconds, String url) {
        long[] ids = new long[2];
        int code = deviceMessage(roomId, ids);
        if (code == GMError.ERROR_OK) {
            IMEngine.receiveVoice(roomId, roomMode(roomId), roomId, ids[0], ids[1], seconds, url);
        }
        return code;
    }

    /** The server tells the members of a voice room a command (action) about its device. */
    public int deviceCommand(long roomId, String action) {
        long[] ids = new long[2];
        int code = deviceMessage(roomId, ids);
        if (code == GMError.ERROR_OK) {
            IMEngine.receiveCmd(roomId, roomMode(roomId), roomId, ids[0], ids[1], action);
        }
        return code;
    }

    private synchronized int deviceMessage(long roomId, long[] ids) {
        if (!rooms.containsKey(roomId)) {
            return GMError.ERROR_CHATROOM_NOT_EXIST;
        }
        ids[0] = nextServerMsgId++;
        ids[1] = System.currentTimeMillis() / 1000;
        return GMError.ERROR_OK;
    }
}
