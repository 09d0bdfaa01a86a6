/*
 * Serves as the public entry point for contact, blacklist, do-not-disturb and friend-request
 * operations, all backed by a GMAContactManager adapter. Asynchronous calls forward to the
 * adapter, which returns a GMTaskResult at once. handleResult then either stores the caller's
 * callback under the returned task id, so GMContactListenerImpl can complete it when the result
 * arrives, or fails the callback immediately. Database reads, insertContact and isDonotDisturb are
 * plain synchronous pass-throughs. The constructor registers the listener implementation with the
 * adapter, so results and events flow back into this manager's shared listener list and callback
 * map.
 */
package net.garroria.im.chat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.garroria.im.GMContactListener;
import net.garroria.im.GMError;
import net.garroria.im.GMValueCallBack;
import net.garroria.im.chat.adapter.GMAContactManager;

public class GMContactManager {
    GMClient mClient;
    /**
     * Read by GMContactListenerImpl while it holds this list's lock; final so that lock object
     * never changes.
     */
    final List<GMContactListener> contactListeners = Collections.synchronizedList(new ArrayList<GMContactListener>());
    private GMAContactManager contactMgrAdp;
    /**
     * Pending callbacks keyed by task id; the raw GMValueCallBack type lets one map hold callbacks
     * for every result type, and entries are added only by handleResult.
     */
    Map<Integer, GMValueCallBack> taskCallback = Collections.synchronizedMap(new HashMap<Integer, GMValueCallBack>());
    private GMContactListenerImpl contactImpl;

    GMContactManager(GMClient im, GMAContactManager contactMgrAdp) {
        this.mClient = im;
        this.contactMgrAdp = contactMgrAdp;
        // The listener implementation needs this manager to reach contactListeners and
        // taskCallback, so it is created here and then registered with the adapter.
        contactImpl = new GMContactListenerImpl(this);
        this.contactMgrAdp.setCallbackListener(contactImpl);

    }

    public void addContactListener(GMContactListener l) {
        // Duplicates, judged by equals, are skipped so a listener is notified once per event.
        if (!contactListeners.contains(l)) {
            contactListeners.add(l);
        }
    }

    public void removeContactListener(GMContactListener l) {
        contactListeners.remove(l);
    }

    void onLogout() {

    }

    /**
     * Error code 0 means the adapter accepted the task; the callback is stored and completed later
     * by the listener implementation with the same task id.
     */
    private void handleResult(GMTaskResult result,
            GMValueCallBack back) {
        if (result.getErrCode() == 0) {
            taskCallback.put(result.getTaskId(), back);
        } else {
            // On an immediate failure the callback runs synchronously on the calling thread and is
            // never stored.
            back.onError(new GMError(result.getErrCode()));
        }

    }

    List<GMContact> getContactsFromDB() {
        return contactMgrAdp.getContactsFromDB();
    }

    public void getContactInfoFromServer(long usrId,
            GMValueCallBack<GMContact> back) {
        GMTaskResult result = contactMgrAdp.getContactInfo(usrId);
        handleResult(result, back);
    }

    public long[] getBlackListFromDB() {
        return contactMgrAdp.getBlackListFromDB();
    }

    public void getContactsFromServer(int pos, int count,
            GMValueCallBack<GMPageResult<GMContact>> back) {
        GMTaskResult result = contactMgrAdp.getContactsFromServer(pos, count);
        handleResult(result, back);
    }

    public void addContact(long usrId, String reason,
            GMValueCallBack<Long> back) {
        GMTaskResult result = contactMgrAdp.addContact(usrId, reason);
        handleResult(result, back);
    }

    /**
     * Synchronous; a GMError is always returned, including when errCode is 0, so callers must
     * check its code rather than test for null.
     */
    public GMError insertContact(GMContact contact) {
        int errCode = contactMgrAdp.insertContact(contact);
        return new GMError(errCode);
    }

    public void deleteContact(long usrId, boolean keepConversation,
            GMValueCallBack<Long> back) {
        // keepConversation is forwarded unchanged to the adapter; the caller learns the outcome
        // only through back.
        GMTaskResult result = contactMgrAdp.deleteContact(usrId, keepConversation);
        handleResult(result, back);
    }

    public void modifyContact(GMContact contact, GMValueCallBack<Long> back) {
        GMTaskResult result = contactMgrAdp.modifyContact(contact);
        handleResult(result, back);
    }

    public void modifyRemark(long usrid, String remark,
            GMValueCallBack<Long> back) {
        GMTaskResult result = contactMgrAdp.modifyRemark(usrid, remark);
        handleResult(result, back);
    }

    public void acceptInvitation(long usrId, GMValueCallBack<Long> back) {
        // Like the other task methods, the result arrives through the listener handler that gets
        // the same task id.
        GMTaskResult result = contactMgrAdp.acceptInvitation(usrId);
        handleResult(result, back);
    }

    public void declineInvitation(long usrId, GMValueCallBack<Long> back) {
        GMTaskResult result = contactMgrAdp.declineInvitation(usrId);
        handleResult(result, back);
    }

    public void getBlackListFromServer(int pos, int count,
            GMValueCallBack<GMPageResult<Long>> back) {
        // pos and count are passed through unchanged; the next position comes back in the
        // GMPageResult.
        GMTaskResult result = contactMgrAdp.getBlackListFromServer(pos, count);
        handleResult(result, back);
    }

    public void addUserToBlackList(long usrId, GMValueCallBack<Long> back) {
        GMTaskResult result = contactMgrAdp.addToBlackList(usrId);
        handleResult(result, back);
    }

    public void removeUserFromBlackList(long usrId, GMValueCallBack<Long> back) {
        GMTaskResult result = contactMgrAdp.removeFromBlackList(usrId);
        handleResult(result, back);
    }

    public void getDonotDisturbListFromServer(int pos, int count, GMValueCallBack<GMPageResult<Long>> back) {
        // Paged like the blacklist: pos and count go to the adapter and the page arrives through
        // the callback.
        GMTaskResult result = contactMgrAdp.getDonotDisturbListFromServer(pos, count);
        handleResult(result, back);
    }

    public void addUserToDonotDisturbList(long usrId, GMValueCallBack<Long> back) {
        GMTaskResult result = contactMgrAdp.addToDonotDisturbList(usrId);
        handleResult(result, back);
    }

    public void removeUserFromDonotDisturbList(long usrId, GMValueCallBack<Long> back) {
        GMTaskResult result = contactMgrAdp.removeFromDonotDisturbList(usrId);
        handleResult(result, back);
    }

    public boolean isDonotDisturb(long usrId) {
        // Answered directly by the adapter, with no task id or callback involved.
        return contactMgrAdp.isDonotDisturb(usrId);
    }
}
