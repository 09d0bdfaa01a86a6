/*
 * Routes chat room manager events from the adapter base class to application code, along two
 * paths. Room change events, such as members joining or leaving, role changes and invitations, are
 * sent to every GMChatRoomChangeListener in the manager's chatRoomListeners while that collection
 * is locked. Replies to requests carry a sequence number, which is looked up in the manager's
 * taskCallback to find the GMValueCallBack registered for that request. The callback gets
 * onSuccess with the reply data or onError with a GMError built from the code, and its entry is
 * then removed. The callback must therefore be stored under its sequence number before the reply
 * arrives, or the reply is dropped without any notice.
 */
package net.garroria.im.chat;

import java.util.ArrayList;
import java.util.List;

import net.garroria.im.GMChatRoomChangeListener;
import net.garroria.im.GMError;
import net.garroria.im.GMValueCallBack;
import net.garroria.im.chat.adapter.GMAChatRoomManagerListener;

/**
 * Forwards chat room manager events to the registered listeners and to the pending task callbacks.
 */
public class GMChatroomMgrListenerImpl extends GMAChatRoomManagerListener {

    private static final String TAG = GMChatroomMgrListenerImpl.class.getSimpleName();

    /**
     * The manager that owns all state the handlers use: chatRoomListeners, taskCallback and
     * taskRoomid. This class keeps no other state, so several instances built on one manager would
     * share the same callbacks and listeners.
     */
    private GMChatRoomManager chatroomMgr;

    /**
     * The manager must not be null, because every handler dereferences it on its first event.
     */
    public GMChatroomMgrListenerImpl(GMChatRoomManager chatroomMgr) {
        this.chatroomMgr = chatroomMgr;
    }

    /**
     * Removing the entry means a second reply with the same sequence number finds no callback and
     * is ignored. Each handler calls this only after the callback has returned.
     */
    private void removeCallback(int seqNo) {
        chatroomMgr.taskCallback.remove(seqNo);
    }

    @SuppressWarnings({ "unchecked", "unused" })
    private <T> T cast(Object obj) {
        return (T) obj;
    }

    @Override
    public void onUserJoinChatroom(long roomid, List<GMChatroomMemberInfo> members) {
        // Listeners are called while the lock is held, so any other code that synchronizes on the
        // same collection to add or remove a listener waits until every listener has finished.
        synchronized (chatroomMgr.chatRoomListeners) {
            // The try wraps the whole loop, not each call. An exception from one listener stops
            // delivery to the listeners after it, and the exception is only printed, so the
            // adapter caller never sees it.
            try {
                for (GMChatRoomChangeListener li : chatroomMgr.chatRoomListeners) {
                    li.onMemberJoined(roomid, members);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onUserLeaveChatroom(long roomid, List<GMChatroomMemberInfo> members) {
        synchronized (chatroomMgr.chatRoomListeners) {
            // Same fan-out as a join event, but listeners get onMemberExited with the room id and
            // the list of members who left.
            try {
                for (GMChatRoomChangeListener li : chatroomMgr.chatRoomListeners) {
                    li.onMemberExited(roomid, members);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onUserDismissFromChatroom(long roomid, List<GMChatroomMemberInfo> members, int reason) {
        synchronized (chatroomMgr.chatRoomListeners) {
            try {
                // Only two outcomes are possible. If reason equals the value of KICKED, listeners
                // get KICKED; any other integer, including unknown ones, becomes DESTROYED. For
                // example, if KICKED's value is 1, then a reason of 1 gives KICKED, and 0 or 7
                // gives DESTROYED.
                GMConstant.LeaveChatroomReason r = GMConstant.LeaveChatroomReason.KICKED;
                if (reason != r.getValue()) {
                    r = GMConstant.LeaveChatroomReason.DESTROYED;
                }
                for (GMChatRoomChangeListener li : chatroomMgr.chatRoomListeners) {
                    li.onRemovedFromChatRoom(roomid, members, r);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void wasInvitedToJoinChatroom(GMChatRoom room, GMChatroomMemberInfo inviter, String reason) {
        synchronized (chatroomMgr.chatRoomListeners) {
            try {
                // The inviter's member info and the reason text are passed to each listener
                // unchanged.
                for (GMChatRoomChangeListener li : chatroomMgr.chatRoomListeners) {
                    li.onInvited(room, inviter, reason);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void didBecomeOwner(GMChatRoom room, GMChatroomMemberInfo inviter) {
        synchronized (chatroomMgr.chatRoomListeners) {
            try {
                // The second argument is forwarded as the onBecomeOwner argument just as received;
                // no lookup or change happens here.
                for (GMChatRoomChangeListener li : chatroomMgr.chatRoomListeners) {
                    li.onBecomeOwner(room, inviter);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void wasAddedToAdminList(GMChatRoom room, GMChatroomMemberInfo adminer) {
        synchronized (chatroomMgr.chatRoomListeners) {
            try {
                // Admin list changes use the same locked fan-out; removal calls onRemovedFromAdmin
                // instead.
                for (GMChatRoomChangeListener li : chatroomMgr.chatRoomListeners) {
                    li.onAddedToAdmin(room, adminer);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void wasRemovedFromAdminList(GMChatRoom room, GMChatroomMemberInfo adminer) {
        synchronized (chatroomMgr.chatRoomListeners) {
            try {
                for (GMChatRoomChangeListener li : chatroomMgr.chatRoomListeners) {
                    li.onRemovedFromAdmin(room, adminer);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void wasAddedToBlackList(GMChatRoom room, GMChatroomMemberInfo admin) {
        synchronized (chatroomMgr.chatRoomListeners) {
            try {
                // Blacklist and mute list events below follow the same pattern and pass the room
                // and the acting member straight through.
                for (GMChatRoomChangeListener li : chatroomMgr.chatRoomListeners) {
                    li.onAddedToBlackList(room, admin);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void wasRemovedFromBlackList(GMChatRoom room, GMChatroomMemberInfo admin) {
        synchronized (chatroomMgr.chatRoomListeners) {
            try {
                for (GMChatRoomChangeListener li : chatroomMgr.chatRoomListeners) {
                    li.onRemovedFromBlackList(room, admin);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void wasAddedToMuteList(GMChatRoom room, GMChatroomMemberInfo admin, int expire) {
        synchronized (chatroomMgr.chatRoomListeners) {
            try {
                // The expire value from the adapter reaches listeners unchanged; it is not checked
                // or converted here.
                for (GMChatRoomChangeListener li : chatroomMgr.chatRoomListeners) {
                    li.onAddedToMuteList(room, admin, expire);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void wasRemovedFromMuteList(GMChatRoom room, GMChatroomMemberInfo admin) {
        synchronized (chatroomMgr.chatRoomListeners) {
            try {
                for (GMChatRoomChangeListener li : chatroomMgr.chatRoomListeners) {
                    li.onRemovedFromMuteList(room, admin);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onGetChatroomFromServerWithPage(int seq, int errCode, List<GMChatRoom> result, int next) {
        // Because of erasure, the cast checks only that the stored object is a GMValueCallBack. If
        // the type argument registered for this sequence number was different, the mismatch
        // appears later as a ClassCastException inside the callback's onSuccess.
        @SuppressWarnings("unchecked")
        GMValueCallBack<GMPageResult<GMChatRoom>> callBack = (GMValueCallBack<GMPageResult<GMChatRoom>>) chatroomMgr.taskCallback .get(seq);
        // A null callback means no request was registered under seq, or it was already answered.
        // The reply is then dropped and nothing is removed.
        if (callBack != null) {
            // Only zero counts as success here; every other code goes to onError with the raw code
            // wrapped in a GMError.
            if (errCode == 0) {
                GMPageResult<GMChatRoom> res = new GMPageResult<GMChatRoom>();
                // The next value is stored as the page result's next position, to be used as the
                // start of the following page request, while the room list from the reply becomes
                // the page data.
                res.setNextPos(next);
                res.setData(result);
                callBack.onSuccess(res);
            }
            else {
                callBack.onError(new GMError(errCode));
            }
            // Removal happens after both success and error. If onSuccess or onError throws, this
            // line is not reached and the entry stays registered.
            removeCallback(seq);
        }
    }


    @Override
    public void onGetJoinedChatroomsFromServerWithPage(int seq, int errCode, List<GMChatRoom> result, int next) {
        @SuppressWarnings("unchecked")
        GMValueCallBack<GMPageResult<GMChatRoom>> callBack = (GMValueCallBack<GMPageResult<GMChatRoom>>) chatroomMgr.taskCallback.get(seq);
        if (callBack != null) {
            if (errCode == 0) {
                GMPageResult<GMChatRoom> res = new GMPageResult<GMChatRoom>();
                res.setNextPos(next);
                res.setData(result);
                callBack.onSuccess(res);
            }
            else {
                callBack.onError(new GMError(errCode));
            }
            removeCallback(seq);
        }
    }

    @Override
    public void onCreateChatroomWithSubject(int seq, GMChatRoom chatroom, int errCode) {
        @SuppressWarnings("unchecked")
        GMValueCallBack<GMChatRoom> callBack = (GMValueCallBack<GMChatRoom>) chatroomMgr.taskCallback.get(seq);
        if (callBack != null) {
            if (errCode == 0) {
                callBack.onSuccess(chatroom);
            }
            else {
                callBack.onError(new GMError(errCode));
            }
            removeCallback(seq);
        }
    }

    @Override
    public void onInviteFriendJoinChatroom(int seq, GMChatRoom result, int errCode) {
        @SuppressWarnings("unchecked")
        GMValueCallBack<GMChatRoom> callBack = (GMValueCallBack<GMChatRoom>) chatroomMgr.taskCallback.get(seq);
        if (callBack != null) {
            if (errCode == 0) {
                callBack.onSuccess(result);
            }
            else {
                callBack.onError(new GMError(errCode));
            }
            removeCallback(seq);
        }
    }

    @Override
    public void onJoinChatroom(int seq, GMChatRoom result, int errCode) {
        // Joining is the only request here where a nonzero code can still succeed.
        @SuppressWarnings("unchecked")
        GMValueCallBack<GMChatRoom> callBack = (GMValueCallBack<GMChatRoom>) chatroomMgr.taskCallback.get(seq);
        if (callBack != null) {
            // 901 is reported as success as well
            if ((errCode == 0) || (errCode == 901)) {
                // Both accepted codes deliver the same room object, so the caller cannot tell them
                // apart from the value alone.
                callBack.onSuccess(result);
            }
            else {
                callBack.onError(new GMError(errCode));
            }
            removeCallback(seq);
        }
    }

    @Override
    public void onLeaveChatroom(int seq, int errCode) {
        // The room id bookkeeping is cleaned up before, and separately from, the callback. It runs
        // whether errCode is zero or not, and even when no callback was registered.
        Long roomid = chatroomMgr.taskRoomid.get(seq);
        if (roomid != null) {
            chatroomMgr.taskRoomid.remove(seq);
            // The chat manager's cache is keyed by the room id as a decimal string, so room 12345
            // removes the entry "12345".
            GMClient.getInstance().chatManager().caches.remove(String.valueOf(roomid));
        }
        @SuppressWarnings("unchecked")
        GMValueCallBack<GMError> callBack = (GMValueCallBack<GMError>) chatroomMgr.taskCallback.get(seq);
        if (callBack != null) {
            if (errCode == 0) {
                // Success delivers a GMError holding code 0, not null, so callers typed
                // GMValueCallBack<GMError> always get a non-null value.
                callBack.onSuccess(new GMError(errCode));
            }
            else {
                callBack.onError(new GMError(errCode));
            }
            removeCallback(seq);
        }
    }

    @Override
    public void onDestroyChatroom(int seq, int errCode) {
        @SuppressWarnings("unchecked")
        GMValueCallBack<GMError> callBack = (GMValueCallBack<GMError>) chatroomMgr.taskCallback
                .get(seq);
        if (callBack != null) {
            if (errCode == 0) {
                callBack.onSuccess(new GMError(errCode));
            } else {
                callBack.onError(new GMError(errCode));
            }
            removeCallback(seq);
        }
    }

    @Override
    public void onGetChatroomSpecificationFromServerWithId(int seq, GMChatRoom chatroom, int errCode) {
        @SuppressWarnings("unchecked")
        GMValueCallBack<GMChatRoom> callBack = (GMValueCallBack<GMChatRoom>) chatroomMgr.taskCallback.get(seq);
        if (callBack != null) {
            if (errCode == 0) {
                callBack.onSuccess(chatroom);
            }
            else {
                callBack.onError(new GMError(errCode));
            }
            removeCallback(seq);
        }
    }

    @Override
    public void onGetChatroomMemberListFromServerWithId(int seq, List<GMChatroomMemberInfo> list, int errCode, int next) {
        @SuppressWarnings("unchecked")
        GMValueCallBack<GMPageResult<GMChatroomMemberInfo>> callBack = (GMValueCallBack<GMPageResult<GMChatroomMemberInfo>>) chatroomMgr.taskCallback
                .get(seq);
        if (callBack != null) {
            if (errCode == 0) {
                GMPageResult<GMChatroomMemberInfo> res = new GMPageResult<GMChatroomMemberInfo>();
                res.setNextPos(next);
                res.setData(list);
                callBack.onSuccess(res);
            }
            else {
                callBack.onError(new GMError(errCode));
            }
            removeCallback(seq);
        }
    }

    @Override
    public void onGetBlacklistFromServerWithId(int seq, long[] ids, int errCode, int next) {
        @SuppressWarnings("unchecked")
        GMValueCallBack<GMPageResult<Long>> callBack = (GMValueCallBack<GMPageResult<Long>>) chatroomMgr.taskCallback
                .get(seq);
        if (callBack != null) {
            if (errCode == 0) {
                // Each primitive id is boxed into a Long in the same order, so an empty array
                // gives an empty page. A null array would throw in the loop before onSuccess and
                // before the callback is removed.
                List<Long> result = new ArrayList<Long>();
                for (long x : ids) {
                    result.add(x);
                }
                GMPageResult<Long> res = new GMPageResult<Long>();
                res.setNextPos(next);
                res.setData(result);
                callBack.onSuccess(res);
            }
            else {
                callBack.onError(new GMError(errCode));
            }
            removeCallback(seq);
        }
    }

    @Override
    public void onGetMuteListFromServerWithId(int seq, long[] ids, int errCode, int next) {
        @SuppressWarnings("unchecked")
        GMValueCallBack<GMPageResult<Long>> callBack = (GMValueCallBack<GMPageResult<Long>>) chatroomMgr.taskCallback
                .get(seq);
        if (callBack != null) {
            if (errCode == 0) {
                // The boxed list keeps the server order, so the page reads like the original
                // array.
                List<Long> result = new ArrayList<Long>();
                for (long x : ids) {
                    result.add(x);
                }

                GMPageResult<Long> res = new GMPageResult<Long>();
                res.setNextPos(next);
                res.setData(result);
                callBack.onSuccess(res);
            }
            else {
                callBack.onError(new GMError(errCode));
            }
            removeCallback(seq);
        }
    }

    @Override
    public void onBlockMember(int seq, GMChatRoom result, int errCode) {
        @SuppressWarnings("unchecked")
        GMValueCallBack<GMChatRoom> callBack = (GMValueCallBack<GMChatRoom>) chatroomMgr.taskCallback.get(seq);
        if (callBack != null) {
            if (errCode == 0) {
                callBack.onSuccess(result);
            }
            else {
                callBack.onError(new GMError(errCode));
            }
            removeCallback(seq);
        }
    }

    @Override
    public void onUnBlockMember(int seq, GMChatRoom result, int errCode) {
        @SuppressWarnings("unchecked")
        GMValueCallBack<GMChatRoom> callBack = (GMValueCallBack<GMChatRoom>) chatroomMgr.taskCallback.get(seq);
        if (callBack != null) {
            if (errCode == 0) {
                callBack.onSuccess(result);
            }
            else {
                callBack.onError(new GMError(errCode));
            }
            removeCallback(seq);
        }
    }

    @Override
    public void onMuteMember(int seq, GMChatRoom result, int errCode) {
        @SuppressWarnings("unchecked")
        GMValueCallBack<GMChatRoom> callBack = (GMValueCallBack<GMChatRoom>) chatroomMgr.taskCallback.get(seq);
        if (callBack != null) {
            if (errCode == 0) {
                callBack.onSuccess(result);
            }
            else {
                callBack.onError(new GMError(errCode));
            }
            removeCallback(seq);
        }
    }

    @Override
    public void onUnMuteMember(int seq, GMChatRoom result, int errCode) {
        @SuppressWarnings("unchecked")
        GMValueCallBack<GMChatRoom> callBack = (GMValueCallBack<GMChatRoom>) chatroomMgr.taskCallback.get(seq);
        if (callBack != null) {
            if (errCode == 0) {
                callBack.onSuccess(result);
            }
            else {
                callBack.onError(new GMError(errCode));
            }
            removeCallback(seq);
        }
    }

    @Override
    public void onUpdateSubject(int seq, GMChatRoom result, int errCode) {
        @SuppressWarnings("unchecked")
        GMValueCallBack<GMChatRoom> callBack = (GMValueCallBack<GMChatRoom>) chatroomMgr.taskCallback.get(seq);
        if (callBack != null) {
            if (errCode == 0) {
                callBack.onSuccess(result);
            }
            else {
                callBack.onError(new GMError(errCode));
            }
            removeCallback(seq);
        }
    }

    @Override
    public void onUpdateDescription(int seq, GMChatRoom result, int errCode) {
        @SuppressWarnings("unchecked")
        GMValueCallBack<GMChatRoom> callBack = (GMValueCallBack<GMChatRoom>) chatroomMgr.taskCallback.get(seq);
        if (callBack != null) {
            if (errCode == 0) {
                callBack.onSuccess(result);
            }
            else {
                callBack.onError(new GMError(errCode));
            }
            removeCallback(seq);
        }
    }

    @Override
    public void onRemoveMember(int seq, GMChatRoom result, int errCode) {
        @SuppressWarnings("unchecked")
        GMValueCallBack<GMChatRoom> callBack = (GMValueCallBack<GMChatRoom>) chatroomMgr.taskCallback.get(seq);
        if (callBack != null) {
            if (errCode == 0) {
                callBack.onSuccess(result);
            }
            else {
                callBack.onError(new GMError(errCode));
            }
            removeCallback(seq);
        }
    }

    @Override
    public void onUpdateChatroomOwner(int seq, GMChatRoom result, int errCode) {
        @SuppressWarnings("unchecked")
        GMValueCallBack<GMChatRoom> callBack = (GMValueCallBack<GMChatRoom>) chatroomMgr.taskCallback.get(seq);
        if (callBack != null) {
            if (errCode == 0) {
                callBack.onSuccess(result);
            }
            else {
                callBack.onError(new GMError(errCode));
            }
            removeCallback(seq);
        }
    }

    @Override
    public void onAddAdmin(int seq, GMChatRoom result, int errCode) {
        @SuppressWarnings("unchecked")
        GMValueCallBack<GMChatRoom> callBack = (GMValueCallBack<GMChatRoom>) chatroomMgr.taskCallback.get(seq);
        if (callBack != null) {
            if (errCode == 0) {
                callBack.onSuccess(result);
            }
            else {
                callBack.onError(new GMError(errCode));
            }
            removeCallback(seq);
        }
    }

    @Override
    public void onRemoveAdmin(int seq, GMChatRoom result, int errCode) {
        @SuppressWarnings("unchecked")
        GMValueCallBack<GMChatRoom> callBack = (GMValueCallBack<GMChatRoom>) chatroomMgr.taskCallback
                .get(seq);
        if (callBack != null) {
            if (errCode == 0) {
                callBack.onSuccess(result);
            } else {
                callBack.onError(new GMError(errCode));
            }
            removeCallback(seq);
        }
    }

    @Override
    public void onGetPushServiceEnableFromServer(int seq, GMChatRoom chatroom, boolean pin, int errCode) {
        @SuppressWarnings("unchecked")
        GMValueCallBack<Boolean> callBack = (GMValueCallBack<Boolean>) chatroomMgr.taskCallback
                .get(seq);
        if (callBack != null) {
            if (errCode == 0) {
                callBack.onSuccess(pin);
            } else {
                callBack.onError(new GMError(errCode));
            }
            removeCallback(seq);
        }
    }

    @Override
    public void onUpdatePushService(int seq, GMChatRoom result, int errCode) {
        @SuppressWarnings("unchecked")
        GMValueCallBack<GMChatRoom> callBack = (GMValueCallBack<GMChatRoom>) chatroomMgr.taskCallback
                .get(seq);
        if (callBack != null) {
            if (errCode == 0) {
                callBack.onSuccess(result);
            } else {
                callBack.onError(new GMError(errCode));
            }
            removeCallback(seq);
        }
    }

    @Override
   public void onUpdateChatroomNicknameAndAvatar(int seq, GMChatRoom result, int errCode) {
        @SuppressWarnings("unchecked")
        GMValueCallBack<GMChatRoom> callBack = (GMValueCallBack<GMChatRoom>) chatroomMgr.taskCallback
                .get(seq);
        if (callBack != null) {
            if (errCode == 0) {
                callBack.onSuccess(result);
            } else {
                callBack.onError(new GMError(errCode));
            }
            removeCallback(seq);
        }
    }

    @Override
    public void onGetChatroomMemberInfo(int seq, GMChatroomMemberInfo member, int errCode) {
        @SuppressWarnings("unchecked")
        GMValueCallBack<GMChatroomMemberInfo> callBack = (GMValueCallBack<GMChatroomMemberInfo>) chatroomMgr.taskCallback
                .get(seq);
        if (callBack != null) {
            if (errCode == 0) {
                callBack.onSuccess(member);
            } else {
                callBack.onError(new GMError(errCode));
            }
            removeCallback(seq);
        }
    }

    @Override
    public void onGetForbidViewMainpageFromServer(int seq, GMChatRoom result,boolean enable, int errCode) {
        @SuppressWarnings("unchecked")
        GMValueCallBack<Boolean> callBack = (GMValueCallBack<Boolean>) chatroomMgr.taskCallback
                .get(seq);
        if (callBack != null) {
            if (errCode == 0) {
                callBack.onSuccess(enable);
            } else {
                callBack.onError(new GMError(errCode));
            }
            removeCallback(seq);
        }
    }

    @Override
    public void onSetForbidViewMainpageRsp(int seq, GMChatRoom result, int errCode) {
        @SuppressWarnings("unchecked")
        GMValueCallBack<GMChatRoom> callBack = (GMValueCallBack<GMChatRoom>) chatroomMgr.taskCallback
                .get(seq);
        if (callBack != null) {
            if (errCode == 0) {
                callBack.onSuccess(result);
            } else {
                callBack.onError(new GMError(errCode));
            }
            removeCallback(seq);
        }
    }

}
