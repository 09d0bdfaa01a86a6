/*
 * Resolves Hyphenate user ids to CommunityUsers. The chat module's database is checked first,
 * missing ids are fetched in one community/users request, and the answer is saved to the database
 * before the waiting Runnable reads the database again. Each request's follow-up is parked in
 * pending under the id ActivityService returns and taken out in callback, so the singleton acts as
 * the ActivityService callback for every request it sends. Requests are sent on the main thread
 * and their results are handled on the work thread; requestUser then hops back to the main thread
 * for its callback.
 */
package com.quavivio.app.all.tabinfo;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.google.gson.reflect.TypeToken;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.chatui.db.DemoDBManager;
import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.service.ActivityService;
import com.quavivio.app.framework.app.Result;
import com.quavivio.app.newbusiness.model.response.CommunityUser;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * The data of the Hyphenate chats that is not in the IM: who the members of a group are as
 * community users (name, avatar). Users are kept in the chat module's database; the ones it lacks
 * are asked of the server (path community/users) in one request. Blocking IM calls run on the
 * manager's own threads: {@link #getMainHandler()} and {@link #getWorkHandler()}.
 */
public class ChatDataManager implements ActivityService.RequestCallback {
    /**
     * The request type id passed to ActivityService.post for the users call.
     */
    public static final int API_COMMUNITY_USERS = 2590;
    /**
     * The Gson type of the answer body, a list of CommunityUser; callback casts the parsed items
     * back to that type.
     */
    private static final Type USERS = new TypeToken<ArrayList<CommunityUser>>() {}.getType();

    public interface MembersLoadedListener {
        /** On the manager's work thread; null when the users could not be had. */
        void onMembersLoaded(List<HxDBUser> users);
    }

    public interface UserCallback {
        /** On the main thread; null when the server does not know the user. */
        void callbackUser(CommunityUser user);
    }

    private static ChatDataManager instance;

    /**
     * Each of these handlers runs on its own started HandlerThread, whatever its name says;
     * uiHandler is the one on the real main looper.
     */
    private final Handler mainHandler = worker("chat-data-main");
    private final Handler workHandler = worker("chat-data-work");
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /** Requests sent, by id: what to do with the users they bring. */
    private final Map<Integer, Runnable> pending = new HashMap<>();

    public static synchronized ChatDataManager getInstance() {
        if (instance == null) {
            instance = new ChatDataManager();
        }
        return instance;
    }

    private static Handler worker(String name) {
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        return new Handler(thread.getLooper());
    }

    public Handler getMainHandler() {
        return mainHandler;
    }

    public Handler getWorkHandler() {
        return workHandler;
    }

    /** The user kept in the database, or null. */
    public static CommunityUser getLocalUser(String uid) {
        // A null uid returns null without touching the database.
        return uid == null ? null : DemoDBManager.getInstance().getUser(uid);
    }

    /** The group's members on the device, besides its owner and admins. */
    public List<String> getLocalMembers(String groupId) {
        EMGroup group = EMClient.getInstance().groupManager().getGroup(groupId);
        // A group that is not on the device gives an empty list instead of null.
        return group == null ? new ArrayList<String>() : group.getMembers();
    }

    public String getOwnerId(String groupId) {
        EMGroup group = EMClient.getInstance().groupManager().getGroup(groupId);
        return group == null ? null : group.getOwner();
    }

    /**
     * The users of the ids, once each and in their order, from the database or else the server.
     * ownerId is the group's owner, who is among the ids.
     */
    public void resolveUsers(final List<String> ids, String ownerId, final MembersLoadedListener listener) {
        // Duplicates are dropped and the first order is kept. Example: [a, b, a] gives [a, b].
        final List<String> unique = new ArrayList<>(new LinkedHashSet<>(ids));
        List<String> missing = new ArrayList<>();
        for (String id : unique) {
            if (getLocalUser(id) == null) {
                missing.add(id);
            }
        }
        // Reads the database afresh, so it sees any users callback saved. Ids the server did not
        // return are left out, and an empty result is passed on as null.
        final Runnable answer = new Runnable() {
            @Override
            public void run() {
                List<HxDBUser> users = new ArrayList<>();
                for (String id : unique) {
                    CommunityUser user = getLocalUser(id);
                    if (user != null) {
                        users.add(new HxDBUser(id, user));
                    }
                }
                listener.onMembersLoaded(users.isEmpty() ? null : users);
            }
        };
        // When every user is already local, no request is made, but the answer still goes through
        // the work thread so the listener always runs there.
        if (missing.isEmpty()) {
            workHandler.post(answer);
        } else {
            request(missing, answer);
        }
    }

    /** The user from the database, or else from the server; the callback runs on the main thread. */
    public void requestUser(final String uid, Object tag, final UserCallback callback) {
        final Runnable answer = new Runnable() {
            @Override
            public void run() {
                final CommunityUser user = getLocalUser(uid);
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.callbackUser(user);
                    }
                });
            }
        };
        // The database is checked here and again inside answer; a user who is already present is
        // delivered without any request.
        if (getLocalUser(uid) != null) {
            workHandler.post(answer);
        } else {
            List<String> ids = new ArrayList<>();
            ids.add(uid);
            request(ids, answer);
        }
    }

    private void request(final List<String> uids, final Runnable then) {
        // The request is sent from the main thread, and this manager registers itself as a
        // callback before each post.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ActivityService service = ActivityService.getInstance(AllOnlineApp.mApp);
                service.addCallback(ChatDataManager.this);
                // The ticket is the logged-in community user's ticket, or empty when no one is
                // logged in.
                int id = service.post(API_COMMUNITY_USERS, ActivityService.url("community/users"), USERS,
                        "ticket", AllOnlineApp.getCommunityUser() == null ? "" : AllOnlineApp.getCommunityUser().getTicket(),
                        "uids", uids);
                // The follow-up is parked only after post returns the id; callback looks it up by
                // that id.
                synchronized (pending) {
                    pending.put(id, then);
                }
            }
        });
    }

    /** A users answer: they are kept, then the waiting work goes on (with what there is, on a failure too). */
    @Override
    public void callback(int requestId, Result result) {
        final Runnable then;
        synchronized (pending) {
            then = pending.remove(requestId);
        }
        // Answers to requests this manager did not send, or has already handled, are ignored.
        if (then == null) {
            return;
        }
        // A failed answer yields null users, so nothing is saved, but the follow-up still runs
        // with whatever the database holds.
        final Object users = result.success ? result.mResult : null;
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                // Users are saved before then runs, which is what lets the follow-up find them in
                // the database.
                if (users instanceof List) {
                    for (Object u : (List<?>) users) {
                        DemoDBManager.getInstance().saveUser((CommunityUser) u);
                    }
                }
                then.run();
            }
        });
    }
}
