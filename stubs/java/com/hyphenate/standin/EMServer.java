/*
 * Stands in for the Hyphenate IM server, which the Hyphenate SDK (com.hyphenate, not served) talks
 * to: its accounts and groups, in memory, seeded from stubs/hyphenate/seed.json; a community login on
 * the app's server (same JVM) opens the user's account (open()). The SDK stand-in
 * (EMClient and its managers) asks it what a server would answer; messages go through it, and it
 * relays them to the account logged in on this device. A test makes another member speak with
 * speak().
 */
package com.hyphenate.standin;

import com.google.gson.Gson;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class EMServer {
    public static final int OK = 0;
    public static final int USER_NOT_LOGIN = 201;
    public static final int USER_AUTHENTICATION_FAILED = 202;
    public static final int USER_NOT_FOUND = 204;
    public static final int GROUP_INVALID_ID = 600;
    public static final int GROUP_NOT_JOINED = 602;
    public static final int GROUP_PERMISSION_DENIED = 603;

    /** The device a user is logged in on: where the server relays that user's messages. */
    public interface Device {
        String user();

        void receive(EMMessage message);
    }

    /** A group as the server keeps it; members leave out the owner and the admins. */
    public static final class Group {
        public String id;
        public String name;
        public String owner;
        public List<String> admins = new ArrayList<>();
        public List<String> members = new ArrayList<>();

        boolean has(String user) {
            return user.equals(owner) || admins.contains(user) || members.contains(user);
        }

        Group copy() {
            Group g = new Group();
            g.id = id;
            g.name = name;
            g.owner = owner;
            g.admins = new ArrayList<>(admins);
            g.members = new ArrayList<>(members);
            return g;
        }
    }

    private static final class User {
        String username;
        String password;
    }

    private static final class Seed {
        List<User> users;
        List<Group> groups;
    }

    private static EMServer instance;

    private final Map<String, String> passwords = new LinkedHashMap<>();
    private final Map<String, Group> groups = new LinkedHashMap<>();
    private Device device;
    private long lastTime;

    public static synchronized EMServer get() {
        if (instance == null) {
            instance = new EMServer();
        }
        return instance;
    }

    /** Back to the seed: the next get() reads it again, and no device is connected. */
    public static synchronized void reset() {
        instance = null;
    }

    private EMServer() {
        try (Reader in = new InputStreamReader(EMServer.class.getResourceAsStream("seed.json"), "UTF-8")) {
            Seed seed = new Gson().fromJson(in, Seed.class);
            for (User u : seed.users) {
                passwords.put(u.username, u.password);
            }
            for (Group g : seed.groups) {
                groups.put(g.id, g);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Hyphenate stand-in seed", e);
        }
    }

    /**
     * The account of a user of the app's server, which opens it when the user logs in to the
     * community: its password, a new one when the server knew the user under none.
     */
    public synchronized String open(String user) {
        if (!passwords.containsKey(user)) {
            passwords.put(user, "hx-" + java.util.UUID.randomUUID().toString().substring(0, 8));
        }
        return passwords.get(user);
    }

    /** Checks an account; on success the device is the one the user's messages go to. */
    public synchronized int login(String user, String password, Device on) {
        String kept = passwords.get(user);
        if (kept == null) {
            return USER_NOT_FOUND;
        }
        if (!kept.equals(password)) {
            return USER_AUTHENTICATION_FAILED;
        }
        device = on;
        return OK;
    }

    public synchronized void logout(Device on) {
        if (device == on) {
            device = null;
        }
    }

    /** A copy of the group, or null when there is none. */
    public synchronized Group group(String id) {
        Group g = groups.get(id);
        return g == null ? null : g.copy();
    }

    /** Copies of the groups the user is in. */
    public synchronized List<Group> groupsOf(String user) {
        List<Group> list = new ArrayList<>();
        for (Group g : groups.values()) {
            if (g.has(user)) {
                list.add(g.copy());
            }
        }
        return list;
    }

    /** The owner cannot leave a group (the SDK has the owner destroy it instead). */
    public synchronized int leave(String groupId, String user) {
        Group g = groups.get(groupId);
        if (g == null) {
            return GROUP_INVALID_ID;
        }
        if (!g.has(user)) {
            return GROUP_NOT_JOINED;
        }
        if (user.equals(g.owner)) {
            return GROUP_PERMISSION_DENIED;
        }
        g.admins.remove(user);
        g.members.remove(user);
        return OK;
    }

    /**
     * Takes a message from its sender: gives it the server time (milliseconds) and relays it to the
     * device when the device's user is its receiver or, for a group, another member. Returns the
     * error code.
     */
    public int post(EMMessage message) {
        Device to;
        EMMessage relayed;
        synchronized (this) {
            boolean toGroup = message.getChatType() == EMMessage.ChatType.GroupChat;
            if (toGroup) {
                Group g = groups.get(message.getTo());
                if (g == null) {
                    return GROUP_INVALID_ID;
                }
                if (!g.has(message.getFrom())) {
                    return GROUP_NOT_JOINED;
                }
            } else if (!passwords.containsKey(message.getTo())) {
                return USER_NOT_FOUND;
            }
            lastTime = Math.max(lastTime + 1, System.currentTimeMillis());
            message.setMsgTime(lastTime);
            to = device;
            boolean reaches = to != null && !to.user().equals(message.getFrom())
                    && (toGroup ? groups.get(message.getTo()).has(to.user()) : to.user().equals(message.getTo()));
            if (!reaches) {
                return OK;
            }
            relayed = message.copy();
        }
        to.receive(relayed);
        return OK;
    }

    /**
     * Another user says something (what a test calls to play the other side): in a group when
     * groupId is set, else to the user "to". Returns the error code.
     */
    public int speak(String groupId, String from, String to, String text) {
        EMMessage m = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
        m.setFrom(from);
        m.setTo(groupId != null ? groupId : to);
        m.setChatType(groupId != null ? EMMessage.ChatType.GroupChat : EMMessage.ChatType.Chat);
        m.addBody(new EMTextMessageBody(text));
        return post(m);
    }
}
