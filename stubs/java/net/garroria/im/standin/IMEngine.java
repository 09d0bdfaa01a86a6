/*
 * Stands in for the engine inside libimclient, the native library of the GM IM SDK
 * (net.garroria.im), which is not served. stubs/imclient/imclient.c forwards each native that the
 * app reaches to a static method here, which takes the object the native was called on, then the
 * native's arguments. The engine keeps the device's side in memory: the settings, the logged-in
 * user and, per user, the chat rooms, room members, conversations and messages it has stored; it
 * asks IMServer what the server answers. Server requests return a GMTaskResult at once (never
 * null) and answer later on the engine's network thread, through GMClientCallbackJni and the
 * listeners the SDK registered, as the SDK expects. Message times are in seconds.
 */
package net.garroria.im.standin;

import android.os.Parcel;

import net.garroria.im.GMError;
import net.garroria.im.chat.GMChatRoom;
import net.garroria.im.chat.GMChatroomMemberInfo;
import net.garroria.im.chat.GMClient;
import net.garroria.im.chat.GMClientCallbackJni;
import net.garroria.im.chat.GMCmdMessageBody;
import net.garroria.im.chat.GMConstant;
import net.garroria.im.chat.GMFileMessageBody;
import net.garroria.im.chat.GMMessage;
import net.garroria.im.chat.GMMessageBody;
import net.garroria.im.chat.GMTaskResult;
import net.garroria.im.chat.GMTextMessageBody;
import net.garroria.im.chat.GMVoiceMessageBody;
import net.garroria.im.chat.adapter.GMAChatManagerListener;
import net.garroria.im.chat.adapter.GMAChatRoomManagerListener;
import net.garroria.im.chat.adapter.GMAClient;
import net.garroria.im.chat.adapter.GMAConversation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class IMEngine {
    /** How long the server takes to answer: the SDK stores a task's callback after the request returns. */
    private static final long REPLY_DELAY_MS = 100;

    /** What the engine keeps on the device for one user. */
    private static final class Store {
        final Map<String, Conversation> conversations = new LinkedHashMap<>();
        final Map<Long, GMChatRoom> rooms = new HashMap<>();
        final Map<Long, List<GMChatroomMemberInfo>> members = new HashMap<>();
    }

    private static final class Conversation {
        final String id;
        final int type;
        final TreeMap<Long, GMMessage> messages = new TreeMap<>();
        int unread;
        /** Deleted from the list with its messages kept. */
        boolean hidden;

        Conversation(String id, int type) {
            this.id = id;
            this.type = type;
        }
    }

    private static final Object lock = new Object();
    private static final Map<String, Object> settings = new HashMap<>();
    private static final Map<Long, Store> stores = new HashMap<>();
    private static ScheduledExecutorService network;
    private static GMAChatManagerListener chatListener;
    private static GMAChatRoomManagerListener roomListener;
    private static long user = -1;
    private static int nextTask = 1;
    private static long lastMsgId;

    private IMEngine() {
    }

    /**
     * Forgets the device's data and the login (answers still on their way are dropped, and the
     * client hears its connection end), and puts the server back to its seed.
     */
    public static void reset() {
        synchronized (lock) {
            user = -1;
            stores.clear();
            if (network != null) {
                network.shutdownNow();
                network = null;
            }
        }
        IMServer.reset();
        if (GMClient.getInstance().isConnected()) {
            GMClientCallbackJni.connectionStateDidChange(GMConstant.ConnectionState.DISCONNECTED.getValue());
        }
    }

    // ---- set-up ----

    /** A part of the SDK was built; the client starts the engine's network thread. */
    public static void init(Object component) {
        if (component instanceof GMAClient) {
            network();
        }
    }

    public static void configure(Object config, String name, String value) {
        synchronized (lock) {
            settings.put(name, value);
        }
    }

    public static void configure(Object config, String name, boolean value) {
        synchronized (lock) {
            settings.put(name, value);
        }
    }

    public static void configure(Object config, String name, int value) {
        synchronized (lock) {
            settings.put(name, value);
        }
    }

    private static boolean setting(String name, boolean otherwise) {
        synchronized (lock) {
            Object value = settings.get(name);
            return value instanceof Boolean ? (Boolean) value : otherwise;
        }
    }

    public static void addChatListener(Object manager, Object listener) {
        synchronized (lock) {
            chatListener = (GMAChatManagerListener) listener;
        }
    }

    public static void setChatRoomListener(Object manager, Object listener) {
        synchronized (lock) {
            roomListener = (GMAChatRoomManagerListener) listener;
        }
    }

    /** No contact request is reached, so the contact listener is never called. */
    public static void setContactListener(Object manager, Object listener) {
    }

    // ---- login ----

    /** Checks the ticket with the server at once; the connection and the login are reported later. */
    public static int login(Object client, long uid, String ticket) {
        int code = IMServer.get().checkLogin(uid, ticket);
        if (code != GMError.ERROR_OK) {
            return code;
        }
        final boolean again;
        synchronized (lock) {
            again = user == uid;
            user = uid;
            store(uid);
        }
        later(() -> {
            GMClientCallbackJni.connectionStateDidChange(GMConstant.ConnectionState.CONNECTED.getValue());
            GMClientCallbackJni.onLogin(again ? GMError.ERROR_USER_ALREADY_LOGIN : GMError.ERROR_OK);
        });
        return GMError.ERROR_OK;
    }

    public static int logout(Object client, boolean force) {
        synchronized (lock) {
            user = -1;
        }
        later(() -> {
            GMClientCallbackJni.connectionStateDidChange(GMConstant.ConnectionState.DISCONNECTED.getValue());
            GMClientCallbackJni.onLogout(GMError.ERROR_OK);
        });
        return GMError.ERROR_OK;
    }

    /** The stand-in has no anonymous login, so the session is never anonymous. */
    public static boolean isAnoymous(Object client) {
        return false;
    }

    // ---- chat rooms ----

    public static Object getChatrooms(Object manager, final int page, final int size) {
        return request(page < 0 || size <= 0 ? GMError.ERROR_INVALID_PARA : GMError.ERROR_OK, (task, me) -> {
            List<Long> ids = IMServer.get().roomIds();
            List<GMChatRoom> list = new ArrayList<>();
            for (int i = page * size; i < Math.min(ids.size(), (page + 1) * size); i++) {
                list.add(IMServer.get().roomInfo(ids.get(i), me, false));
            }
            int next = (page + 1) * size < ids.size() ? page + 1 : -1;
            rooms().onGetChatroomFromServerWithPage(task, GMError.ERROR_OK, list, next);
        });
    }

    /** Joining stores the room, its members and its conversation on the device. */
    public static Object joinChatRoom(Object manager, final long roomId, double latitude, double longitude,
                                      final String nickname, final String avatar) {
        return request(roomId <= 0 ? GMError.ERROR_CHATROOM_INVALID_ID : GMError.ERROR_OK, (task, me) -> {
            IMServer server = IMServer.get();
            int code = server.join(roomId, me, nickname, avatar);
            GMChatRoom info = null;
            if (code == GMError.ERROR_OK || code == GMError.ERROR_CHATROOM_ALREADY_JOINED) {
                info = server.roomInfo(roomId, me, true);
                GMChatRoom kept = server.roomInfo(roomId, me, true);
                synchronized (lock) {
                    Store s = store(me);
                    s.rooms.put(roomId, kept);
                    s.members.put(roomId, kept.getMemberList());
                    conversation(s, String.valueOf(roomId), roomConversationType(kept.getIntModeType()).getValue(), true);
                }
            }
            rooms().onJoinChatroom(task, info, code);
        });
    }

    /** Leaving drops the room from the device, and its conversation when the settings say so. */
    public static Object leaveChatRoom(Object manager, final long roomId) {
        return request(GMError.ERROR_OK, (task, me) -> {
            int code = IMServer.get().leave(roomId, me, setting("nativeSetChatroomOwnerLeaveAllowed", false));
            if (code == GMError.ERROR_OK) {
                boolean dropMessages = setting("nativeSetDeleteMessagesWhenExitChatroom", true);
                synchronized (lock) {
                    Store s = store(me);
                    s.rooms.remove(roomId);
                    s.members.remove(roomId);
                    if (dropMessages) {
                        s.conversations.remove(String.valueOf(roomId));
                    }
                }
            }
            rooms().onLeaveChatroom(task, code);
        });
    }

    public static Object getChatroomInfoFromDB(Object manager, long roomId) {
        synchronized (lock) {
            Store s = user == -1 ? null : store(user);
            GMChatRoom room = s == null ? null : s.rooms.get(roomId);
            return room == null ? null : copy(room, s.members.get(roomId));
        }
    }

    /** Fetching a room's details stores them on the device as well. */
    public static Object getChatroomSpecification(Object manager, final long roomId) {
        return request(GMError.ERROR_OK, (task, me) -> {
            GMChatRoom info = IMServer.get().roomInfo(roomId, me, false);
            if (info != null) {
                GMChatRoom kept = IMServer.get().roomInfo(roomId, me, false);
                synchronized (lock) {
                    store(me).rooms.put(roomId, kept);
                }
            }
            rooms().onGetChatroomSpecificationFromServerWithId(task, info,
                    info == null ? GMError.ERROR_CHATROOM_NOT_EXIST : GMError.ERROR_OK);
        });
    }

    /** Whether the room pushes its messages to the user (kept on the device with the room). */
    public static Object getPushServiceEnable(Object manager, final long roomId) {
        return request(GMError.ERROR_OK, (task, me) -> {
            GMChatRoom info = IMServer.get().roomInfo(roomId, me, false);
            if (info != null) {
                synchronized (lock) {
                    GMChatRoom kept = store(me).rooms.get(roomId);
                    if (kept != null) {
                        kept.setPushEnable(info.isPushEnable());
                    }
                }
            }
            rooms().onGetPushServiceEnableFromServer(task, info, info != null && info.isPushEnable(),
                    info == null ? GMError.ERROR_CHATROOM_NOT_EXIST : GMError.ERROR_OK);
        });
    }

    /** The user turns the room's push on or off on the server; the device's room keeps it too. */
    public static Object updatePushService(Object manager, final long roomId, final boolean enable) {
        return request(GMError.ERROR_OK, (task, me) -> {
            int code = IMServer.get().setPush(roomId, me, enable);
            GMChatRoom info = IMServer.get().roomInfo(roomId, me, false);
            synchronized (lock) {
                GMChatRoom kept = store(me).rooms.get(roomId);
                if (kept != null && code == GMError.ERROR_OK) {
                    kept.setPushEnable(enable);
                }
            }
            rooms().onUpdatePushService(task, info, code);
        });
    }

    /** Pages count from 0; the device keeps the pages fetched, page 0 replacing what it had. */
    public static Object getChatroomMembers(Object manager, final long roomId, final int page, final int size) {
        return request(page < 0 || size <= 0 ? GMError.ERROR_INVALID_PARA : GMError.ERROR_OK, (task, me) -> {
            IMServer server = IMServer.get();
            if (server.roomInfo(roomId, me, false) == null) {
                rooms().onGetChatroomMemberListFromServerWithId(task, null, GMError.ERROR_CHATROOM_NOT_EXIST, -1);
                return;
            }
            List<GMChatroomMemberInfo> all = server.memberInfos(roomId);
            List<GMChatroomMemberInfo> slice = new ArrayList<>(
                    all.subList(Math.min(all.size(), page * size), Math.min(all.size(), (page + 1) * size)));
            synchronized (lock) {
                Store s = store(me);
                List<GMChatroomMemberInfo> kept = page == 0 || !s.members.containsKey(roomId)
                        ? new ArrayList<GMChatroomMemberInfo>() : s.members.get(roomId);
                for (GMChatroomMemberInfo m : slice) {
                    kept.add(copy(m));
                }
                s.members.put(roomId, kept);
            }
            int next = (page + 1) * size < all.size() ? page + 1 : -1;
            rooms().onGetChatroomMemberListFromServerWithId(task, slice, GMError.ERROR_OK, next);
        });
    }

    public static Object getChatroomMembersFromDB(Object manager, long roomId) {
        synchronized (lock) {
            List<GMChatroomMemberInfo> kept = user == -1 ? null : store(user).members.get(roomId);
            List<GMChatroomMemberInfo> list = new ArrayList<>();
            if (kept != null) {
                for (GMChatroomMemberInfo m : kept) {
                    list.add(copy(m));
                }
            }
            return list;
        }
    }

    public static boolean isInChatroom(Object manager, long roomId, long userId) {
        return IMServer.get().isMember(roomId, userId);
    }

    // ---- messages and conversations ----

    /** Ids grow with time and never repeat. */
    public static long createMsgId(Object messageClass) {
        synchronized (lock) {
            lastMsgId = Math.max(lastMsgId + 1, System.currentTimeMillis());
            return lastMsgId;
        }
    }

    /**
     * Stores the message in its conversation as being delivered and sends it; the server's answer
     * gives it its server id and time (and an attachment its remote path), and is reported as a
     * status change and as the send response. Like the SDK, it keeps the message it is handed and
     * sets its status on it, so a list that shows that message shows the status.
     */
    public static int sendMessage(Object manager, Object message) {
        final long me = user();
        if (me == -1) {
            return GMError.ERROR_USER_NOT_LOGIN;
        }
        final GMMessage stored = (GMMessage) message;
        stored.setStatus(GMConstant.MsgStatus.DELIVERING);
        final int token;
        synchronized (lock) {
            conversation(store(me), stored.getConversationId(), stored.getChatType().getValue(), true)
                    .messages.put(stored.getMsgId(), stored);
            token = nextTask++;
        }
        later(() -> {
            long[] ids = new long[2];
            boolean toRoom = stored.getChatType() != GMConstant.ConversationType.CHAT;
            // Without a network (the phone's connectivity) the message does not leave the phone.
            int code = online() ? IMServer.get().post(toRoom, stored.getTo(), me, ids) : GMError.ERROR_NETWORK_UNAVAILABLE;
            GMMessage answer;
            synchronized (lock) {
                if (code == GMError.ERROR_OK) {
                    stored.setSvrMsgId(ids[0]);
                    stored.setTimestamp(ids[1]);
                    stored.setStatus(GMConstant.MsgStatus.SUCCESSED);
                    if (stored.getMsgBody() instanceof GMFileMessageBody) {
                        GMFileMessageBody body = (GMFileMessageBody) stored.getMsgBody();
                        body.setRemotePath("files/" + ids[0] + "/" + body.getDisplayName());
                        body.setDownloadStatus(GMConstant.MsgDownloadStatus.SUCCESSED);
                        body.setData((byte[]) null);
                    }
                } else {
                    stored.setStatus(GMConstant.MsgStatus.FAILED);
                }
                answer = copy(stored);
            }
            GMAChatManagerListener listener = chat();
            listener.onMessageStatusChanged(answer, code);
            listener.onSendMsgRsp(token, copy(answer), code);
        });
        return GMError.ERROR_OK;
    }

    /** A text from another member of a room that the server relays to this device. */
    static void receiveText(long roomId, int roomMode, long from, long serverId, long time, String text) {
        receive(roomId, roomMode, from, serverId, time, GMConstant.MsgBodyType.TEXT, new GMTextMessageBody(text));
    }

    /** A voice clip of seconds from the device of a voice room, its sound at url. */
    static void receiveVoice(long roomId, int roomMode, long from, long serverId, long time, int seconds, String url) {
        GMVoiceMessageBody body = new GMVoiceMessageBody();
        body.setDuration(seconds);
        body.setRemotePath(url);
        receive(roomId, roomMode, from, serverId, time, GMConstant.MsgBodyType.VOICE, body);
    }

    /** A command to the room (not kept as a message): the app hears it as a command message. */
    static void receiveCmd(long roomId, int roomMode, long from, long serverId, long time, String action) {
        final long me = user();
        if (me == -1 || !IMServer.get().isMember(roomId, me)) {
            return;
        }
        GMMessage m = message(roomId, roomMode, from, serverId, time, GMConstant.MsgBodyType.CMD, new GMCmdMessageBody(action));
        final List<GMMessage> received = new ArrayList<>();
        received.add(m);
        later(() -> chat().onReceiveCmdMessages(received));
    }

    private static GMMessage message(long roomId, int roomMode, long from, long serverId, long time,
                                     GMConstant.MsgBodyType type, GMMessageBody body) {
        GMMessage m = new GMMessage();
        m.setMsgId(createMsgId(GMMessage.class));
        m.setSvrMsgId(serverId);
        m.setDirection(GMConstant.MsgDirection.RECEIVE);
        m.setFrom(from);
        m.setTo(roomId);
        m.setTimestamp(time);
        m.setLocaltime(System.currentTimeMillis() / 1000);
        m.setChatType(roomConversationType(roomMode));
        m.setStatus(GMConstant.MsgStatus.SUCCESSED);
        m.setBodyType(type);
        m.setMsgBody(body);
        return m;
    }

    private static void receive(long roomId, int roomMode, long from, long serverId, long time,
                                GMConstant.MsgBodyType type, GMMessageBody body) {
        final long me = user();
        if (me == -1 || me == from || !IMServer.get().isMember(roomId, me)) {
            return;
        }
        GMMessage m = message(roomId, roomMode, from, serverId, time, type, body);
        final List<GMMessage> received = new ArrayList<>();
        synchronized (lock) {
            Conversation c = conversation(store(me), m.getConversationId(), roomConversationType(roomMode).getValue(), true);
            c.messages.put(m.getMsgId(), m);
            c.unread++;
            received.add(copy(m));
        }
        later(() -> chat().onReceiveMessages(received));
    }

    /** The conversations in the list, the latest first. */
    public static Object getAllConversations(Object manager) {
        List<GMAConversation> list = new ArrayList<>();
        synchronized (lock) {
            if (user != -1) {
                List<Conversation> shown = new ArrayList<>();
                for (Conversation c : store(user).conversations.values()) {
                    if (!c.hidden) {
                        shown.add(c);
                    }
                }
                Collections.sort(shown, new Comparator<Conversation>() {
                    @Override
                    public int compare(Conversation a, Conversation b) {
                        return Long.compare(lastTime(b), lastTime(a));
                    }
                });
                for (Conversation c : shown) {
                    list.add(snapshot(c));
                }
            }
        }
        return list;
    }

    public static Object getConversation(Object manager, String id, int type, boolean create) {
        synchronized (lock) {
            if (user == -1) {
                return null;
            }
            Conversation c = conversation(store(user), id, type, create);
            return c == null ? null : snapshot(c);
        }
    }

    /** Without deleting the messages the conversation only leaves the list. */
    public static int deleteConversation(Object manager, String id, boolean deleteMessages) {
        synchronized (lock) {
            if (user == -1) {
                return GMError.ERROR_USER_NOT_LOGIN;
            }
            Map<String, Conversation> conversations = store(user).conversations;
            Conversation c = conversations.get(id);
            if (c == null || c.hidden) {
                return GMError.ERROR_INVALID_PARA;
            }
            if (deleteMessages) {
                conversations.remove(id);
            } else {
                c.hidden = true;
                c.unread = 0;
            }
            return GMError.ERROR_OK;
        }
    }

    /** Up (0) gives the count messages before startId, down (1) those after it; oldest first. */
    public static Object loadMessages(Object conversation, long startId, int direction, int count) {
        List<GMMessage> list = new ArrayList<>();
        synchronized (lock) {
            Conversation c = stored((GMAConversation) conversation);
            if (c != null) {
                boolean up = direction == GMConstant.ConversationDirection.UP.getValue();
                Iterable<GMMessage> from = up ? c.messages.headMap(startId, false).descendingMap().values()
                        : c.messages.tailMap(startId, false).values();
                for (GMMessage m : from) {
                    if (list.size() == count) {
                        break;
                    }
                    list.add(copy(m));
                }
                if (up) {
                    Collections.reverse(list);
                }
            }
        }
        return list;
    }

    /** Returns 1 when done, as the SDK's adapter describes. */
    public static int markAllMessagesAsRead(Object conversation) {
        synchronized (lock) {
            Conversation c = stored((GMAConversation) conversation);
            if (c == null) {
                return 0;
            }
            for (GMMessage m : c.messages.values()) {
                m.setRead(true);
            }
            c.unread = 0;
            return 1;
        }
    }

    /** A failed message sent again: as a new send, under its own id. */
    public static int resendMessage(Object manager, Object message) {
        return sendMessage(manager, message);
    }

    /** Returns 1 when the message was there and is deleted, else 0. */
    public static int deleteMessage(Object conversation, long msgId) {
        synchronized (lock) {
            Conversation c = stored((GMAConversation) conversation);
            return c != null && c.messages.remove(msgId) != null ? 1 : 0;
        }
    }

    public static Object loadMessage(Object conversation, long msgId) {
        synchronized (lock) {
            Conversation c = stored((GMAConversation) conversation);
            GMMessage m = c == null ? null : c.messages.get(msgId);
            return m == null ? null : copy(m);
        }
    }

    // ---- helpers ----

    private static boolean online() {
        android.content.Context context = GMClient.getInstance().getContext();
        android.net.NetworkInfo network = context == null ? null
                : ((android.net.ConnectivityManager) context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    private static long user() {
        synchronized (lock) {
            return user;
        }
    }

    private static Store store(long uid) {
        Store s = stores.get(uid);
        if (s == null) {
            s = new Store();
            stores.put(uid, s);
        }
        return s;
    }

    /** The conversation, made (or taken back into the list) when create is set; else null if missing. */
    private static Conversation conversation(Store s, String id, int type, boolean create) {
        Conversation c = s.conversations.get(id);
        if (c == null && create) {
            c = new Conversation(id, type);
            s.conversations.put(id, c);
        }
        if (c != null && c.hidden) {
            if (!create) {
                return null;
            }
            c.hidden = false;
        }
        return c;
    }

    private static Conversation stored(GMAConversation conversation) {
        return user == -1 ? null : store(user).conversations.get(conversation.getConversationId());
    }

    private static long lastTime(Conversation c) {
        return c.messages.isEmpty() ? 0 : c.messages.lastEntry().getValue().getTimestamp();
    }

    private static GMAConversation snapshot(Conversation c) {
        GMAConversation a = new GMAConversation();
        a.setConversationId(c.id);
        a.setIntConversationType(c.type);
        a.setUnreadMsgCount(c.unread);
        a.setEmpty(c.messages.isEmpty());
        a.setMsg(c.messages.isEmpty() ? null : copy(c.messages.lastEntry().getValue()));
        return a;
    }

    /** Normal rooms are CHATROOM conversations, classic rooms CLASSICROOM, voice rooms CAROLVOICEROOM. */
    private static GMConstant.ConversationType roomConversationType(int roomMode) {
        if (roomMode == GMConstant.ChatroomMode.CLASSIC.getValue()) {
            return GMConstant.ConversationType.CLASSICROOM;
        }
        if (roomMode == GMConstant.ChatroomMode.CAROLVOICE.getValue()) {
            return GMConstant.ConversationType.CAROLVOICEROOM;
        }
        return GMConstant.ConversationType.CHATROOM;
    }

    /** A copy as a native hands out: a new object, through the message's own parcel form. */
    private static GMMessage copy(GMMessage m) {
        Parcel p = Parcel.obtain();
        try {
            m.writeToParcel(p, 0);
            p.setDataPosition(0);
            return GMMessage.CREATOR.createFromParcel(p);
        } finally {
            p.recycle();
        }
    }

    private static GMChatroomMemberInfo copy(GMChatroomMemberInfo m) {
        GMChatroomMemberInfo c = new GMChatroomMemberInfo();
        c.setUid(m.getUid());
        c.setNickname(m.getNickname());
        c.setAvatar(m.getAvatar());
        return c;
    }

    private static GMChatRoom copy(GMChatRoom r, List<GMChatroomMemberInfo> members) {
        GMChatRoom c = new GMChatRoom(r.getSubject());
        c.setChatroomId(r.getChatroomId());
        c.setDescription(r.getDescription());
        c.setOwner(r.getOwner());
        c.setLatitude(r.getLatitude());
        c.setLongitude(r.getLongitude());
        c.setIntModeType(r.getIntModeType());
        c.setMaxOccupantsCount(r.getMaxOccupantsCount());
        c.setOccupantsCount(r.getOccupantsCount());
        c.setPushEnable(r.isPushEnable());
        c.setIntPermissionType(r.getIntPermissionType());
        if (members != null) {
            List<GMChatroomMemberInfo> list = new ArrayList<>();
            for (GMChatroomMemberInfo m : members) {
                list.add(copy(m));
            }
            c.setMemberList(list);
        }
        return c;
    }

    /** What the server answers to a request of the logged-in user, on the network thread. */
    private interface Answer {
        void answer(int task, long me);
    }

    /**
     * A request to the server: refused at once with the code given, or ERROR_USER_NOT_LOGIN when
     * nobody is logged in; else it gets a task id and the answer comes later.
     */
    private static GMTaskResult request(int refusal, final Answer answer) {
        final long me = user();
        GMTaskResult result = new GMTaskResult();
        result.setErrCode(me == -1 ? GMError.ERROR_USER_NOT_LOGIN : refusal);
        if (result.getErrCode() == GMError.ERROR_OK) {
            final int task;
            synchronized (lock) {
                task = nextTask++;
            }
            result.setTaskId(task);
            later(() -> answer.answer(task, me));
        }
        return result;
    }

    private static GMAChatManagerListener chat() {
        synchronized (lock) {
            return chatListener;
        }
    }

    private static GMAChatRoomManagerListener rooms() {
        synchronized (lock) {
            return roomListener;
        }
    }

    private static ScheduledExecutorService network() {
        synchronized (lock) {
            if (network == null) {
                network = Executors.newSingleThreadScheduledExecutor(r -> {
                    Thread t = new Thread(r, "imclient-network");
                    t.setDaemon(true);
                    return t;
                });
            }
            return network;
        }
    }

    /** Runs an answer of the server on the network thread, a moment after the request returned. */
    private static void later(final Runnable answer) {
        network().schedule(() -> {
            try {
                answer.run();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }, REPLY_DELAY_MS, TimeUnit.MILLISECONDS);
    }
}
