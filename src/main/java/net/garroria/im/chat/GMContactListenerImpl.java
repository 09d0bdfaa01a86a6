/*
 * Receives the outcome of contact, blacklist, do-not-disturb and friend-request tasks from the
 * adapter layer, and also pushes contact events. Outcomes are routed to the callback that
 * GMContactManager stored in its taskCallback map under the same task id. Each result handler
 * looks up that callback. It calls onSuccess when errCode is 0 and otherwise calls onError with a
 * GMError built from the code, then drops the entry. A task id with no stored callback, for
 * example one already completed, is ignored. Event methods instead walk the manager's
 * contactListeners list, which addContactListener fills.
 */
package net.garroria.im.chat;

import java.util.List;

import net.garroria.im.GMContactListener;
import net.garroria.im.GMError;
import net.garroria.im.GMValueCallBack;
import net.garroria.im.chat.adapter.GMAContactListener;

public class GMContactListenerImpl extends GMAContactListener {
    private static final String TAG = GMContactListenerImpl.class.getSimpleName();
    private GMContactManager mgr;

    public GMContactListenerImpl(GMContactManager mgr){
        this.mgr = mgr;
    }

    /**
     * taskCallback is a Map, so the int is boxed and removed as a key; a missing key is a no-op.
     */
    private void removeCallback(int taskId) {
        mgr.taskCallback.remove(taskId);
    };

    /**
     * Unchecked cast that lets each handler assign the raw map value to its typed callback
     * variable; the callback stored under a task id must expect the value type that handler
     * passes.
     */
    @SuppressWarnings("unchecked")
    private <T> T cast(Object obj) {
        return (T) obj;
    }

    public void onGetContactsFromServer(int taskId, List<GMContact> contacts,
            int nextPos, int errCode) {
        // Completes a contact page request; contacts and nextPos are wrapped unchanged in a
        // GMPageResult, and both are ignored when errCode is non-zero.
        GMValueCallBack<GMPageResult<GMContact>> back = cast(mgr.taskCallback.get(taskId));
        if (back != null) {
            if (errCode == 0) {
                GMPageResult<GMContact> pageResultCNTs = new GMPageResult<GMContact>();
                pageResultCNTs.setNextPos(nextPos);
                pageResultCNTs.setData(contacts);
                back.onSuccess(pageResultCNTs);
            } else {
                back.onError(new GMError(errCode));
            }
            // Removal runs only after the callback returns, so an exception thrown from onSuccess
            // or onError skips it and leaves the entry in the map.
            removeCallback(taskId);
        }
    }

    public void onGetContactInfo(int taskId, GMContact contact, int errCode) {
        // The contact object is passed to onSuccess as received, with no null check.
        GMValueCallBack<GMContact> back = cast(mgr.taskCallback.get(taskId));
        if (back != null) {
            if(errCode == 0) {
                back.onSuccess(contact);
            } else {
                back.onError(new GMError(errCode));
            }
            removeCallback(taskId);
        }
    }

    public void onAddContact(int taskId, long contactId, int errCode) {
        // The success value is the contactId the adapter reports, boxed to Long.
        GMValueCallBack<Long> back = cast(mgr.taskCallback.get(taskId));
        if (back != null) {
            if (errCode == 0) {
                back.onSuccess(contactId);
            } else {
                back.onError(new GMError(errCode));
            }
            removeCallback(taskId);
        }
    }

    public void onDeleteContact(int taskId, long contactId, int errCode) {
        // Same pattern as onAddContact: the contactId reported for the deletion becomes the
        // success value.
        GMValueCallBack<Long> back = cast(mgr.taskCallback.get(taskId));
        if (back != null) {
            if (errCode == 0) {
                back.onSuccess(contactId);
            } else {
                back.onError(new GMError(errCode));
            }
            removeCallback(taskId);
        }
    }

    public void onModifyContactInfo(int taskId, long contactId, int errCode) {
        // Completes a contact modify task with the contactId as its result.
        GMValueCallBack<Long> back = cast(mgr.taskCallback.get(taskId));
        if (back != null) {
            if (errCode == 0) {
                back.onSuccess(contactId);
            } else {
                back.onError(new GMError(errCode));
            }
            removeCallback(taskId);
        }
    }

    public void onModifyRemark(int taskId, long contactId, int errCode) {
        // Completes a remark change, again passing the contactId on success.
        GMValueCallBack<Long> back = cast(mgr.taskCallback.get(taskId));
        if (back != null) {
            if (errCode == 0) {
                back.onSuccess(contactId);
            } else {
                back.onError(new GMError(errCode));
            }
            removeCallback(taskId);
        }
    }

    public void onGetBlackListFromServer(int taskId, List<Long> usrIds, int nextPos, int errCode) {
        // Builds a page of blacklisted user ids the same way contacts are paged; for example, ids
        // [5, 9] with nextPos 2 give a GMPageResult with data [5, 9] and nextPos 2.
        GMValueCallBack<GMPageResult<Long>> back = cast(mgr.taskCallback.get(taskId));
        if (back != null) {
            if (errCode == 0) {
                GMPageResult<Long> pResturnIds = new GMPageResult<Long>();
                pResturnIds.setNextPos(nextPos);
                pResturnIds.setData(usrIds);
                back.onSuccess(pResturnIds);
            } else {
                back.onError(new GMError(errCode));
            }
            removeCallback(taskId);

        }
    }

    public void onAddUserToBlackList(int taskId, long usrId, int errCode) {
        // The success value is the user id that was added, as reported by the adapter.
        GMValueCallBack<Long> back = cast(mgr.taskCallback.get(taskId));
        if (back != null) {
            if (errCode == 0) {
                back.onSuccess(usrId);
            } else {
                back.onError(new GMError(errCode));
            }
            removeCallback(taskId);
        }
    }

    public void onRemoveUserFromBlackList(int taskId, long usrId, int errCode) {
        // Mirrors onAddUserToBlackList for removal, passing usrId on success.
        GMValueCallBack<Long> back = cast(mgr.taskCallback.get(taskId));
        if (back != null) {
            if (errCode == 0) {
                back.onSuccess(usrId);
            } else {
                back.onError(new GMError(errCode));
            }
            removeCallback(taskId);
        }
    }

    public void onGetDonotdisturbListFromServer(int taskId, List<Long> usrIds, int nextPos,
            int errCode) {
        // Pages do-not-disturb user ids exactly like the blacklist page handler.
        GMValueCallBack<GMPageResult<Long>> back = cast(mgr.taskCallback.get(taskId));
        if (back != null) {
            if (errCode == 0) {
                GMPageResult<Long> pResturnIds = new GMPageResult<Long>();
                pResturnIds.setNextPos(nextPos);
                pResturnIds.setData(usrIds);
                back.onSuccess(pResturnIds);;
            } else {
                back.onError(new GMError(errCode));
            }
            removeCallback(taskId);
        }
    }

    public void onAddUserToDonotdisturbList(int taskId, long usrId,
            int errCode) {
        // Completes an add to the do-not-disturb list with the reported usrId.
        GMValueCallBack<Long> back = cast(mgr.taskCallback.get(taskId));
        if (back != null) {
            if (errCode == 0) {
                back.onSuccess(usrId);
            } else {
                back.onError(new GMError(errCode));
            }
            removeCallback(taskId);
        }
    }

    public void onRemoveUserFromDonotdisturbList(int taskId, long usrId, int errCode) {
        // Completes a removal from the do-not-disturb list with the reported usrId.
        GMValueCallBack<Long> back = cast(mgr.taskCallback.get(taskId));
        if (back != null) {
            if (errCode == 0) {
                back.onSuccess(usrId);
            } else {
                back.onError(new GMError(errCode));
            }
            removeCallback(taskId);
        }
    }

    public void onApproveFriendRequestFromUser(int taskId, long usrId, int errCode) {
        // Completes a friend-request approval task, passing the requester's usrId on success.
        GMValueCallBack<Long> back = cast(mgr.taskCallback.get(taskId));
        if (back != null) {
            if (errCode == 0) {
                back.onSuccess(usrId);
            } else {
                back.onError(new GMError(errCode));
            }
            removeCallback(taskId);
        }
    }

    public void onDeclineFriendRequestFromUser(int taskId, long usrId, int errCode) {
        // Completes a friend-request decline task with the same success value shape as the
        // approval.
        GMValueCallBack<Long> back = cast(mgr.taskCallback.get(taskId));
        if (back != null) {
            if (errCode == 0) {
                back.onSuccess(usrId);
            } else {
                back.onError(new GMError(errCode));
            }
            removeCallback(taskId);
        }
    }

    @Override
    public void onContactAgreed(long usrId) {
        // Iterating a Collections.synchronizedList requires holding its own lock, which also
        // blocks add and remove for the duration of the loop.
        synchronized (mgr.contactListeners) {
            // The try surrounds the whole loop, so an exception from one listener stops the rest
            // from being notified and is only printed.
            try {
                for (GMContactListener listener : mgr.contactListeners) {
                    listener.onFriendRequestAccepted(usrId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onContactRefused(long usrId) {
        synchronized (mgr.contactListeners) {
            try {
                for (GMContactListener listener : mgr.contactListeners) {
                    listener.onFriendRequestDeclined(usrId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onContactDeleted(long usrId) {
        // Drops the chat manager's cache entry keyed by current user id, '#', and the deleted user
        // id (user 100 deleting 42 removes "100#42") before listeners run.
        GMClient.getInstance().chatManager().caches.remove(GMClient.getInstance().getCurrentUserId() + "#" + usrId);
        synchronized (mgr.contactListeners) {
            try {
                for (GMContactListener listener : mgr.contactListeners) {
                    listener.onContactDeleted(usrId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onContactAdded(long usrId) {
        // Same lock-and-loop pattern as the other events; an exception from one listener skips the
        // remaining listeners.
        synchronized (mgr.contactListeners) {
            try {
                for (GMContactListener listener : mgr.contactListeners) {
                    listener.onContactAdded(usrId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onContactInvited(long usrId, String message) {
        // The invitation message is forwarded to each listener unchanged.
        synchronized (mgr.contactListeners) {
            try {
                for (GMContactListener listener : mgr.contactListeners) {
                    listener.onContactInvited(usrId, message);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
