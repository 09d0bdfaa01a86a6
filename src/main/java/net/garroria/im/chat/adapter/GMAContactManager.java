/*
 * Java front for native contact management. Construction runs nativeInit, and every public method
 * forwards its arguments unchanged to a native counterpart. Reads from the local database
 * (getContactsFromDB, getBlackListFromDB) return data directly. Server-side operations on
 * contacts, invitations, the blacklist and the do-not-disturb list return a GMTaskResult. The
 * listener set through setCallbackListener is handed to native code, which receives the contact
 * events.
 */
package net.garroria.im.chat.adapter;

import java.util.List;

import net.garroria.im.chat.GMContact;
import net.garroria.im.chat.GMTaskResult;

public class GMAContactManager{

    /**
     * Native setup runs on each construction; GMAClient.create builds one instance per client.
     */
    public GMAContactManager()
    {
        nativeInit();
    }

    native void nativeInit();

    native void nativeSetCallback(GMAContactListener listener);
    /**
     * The parameter is typed as the abstract GMAContactListener, so a class that only implements
     * GMAContactListenerInterface cannot be registered here.
     */
    public void setCallbackListener(GMAContactListener listener)
    {
        nativeSetCallback(listener);
    }

    native List<GMContact> nativeGetContactsFromDB();
    /**
     * Local read: returns the contact list from native code directly rather than as a
     * GMTaskResult.
     */
    public List<GMContact> getContactsFromDB()
    {
        return nativeGetContactsFromDB();
    }

    native GMTaskResult nativeGetContactInfo(long contactId);
    public GMTaskResult getContactInfo(long contactId)
    {
        return nativeGetContactInfo(contactId);
    }

    native long[] nativeGetBlackListFromDB();
    /**
     * Local blacklist read, returned as raw user ids.
     */
    public long[] getBlackListFromDB()
    {
        return nativeGetBlackListFromDB();
    }

    native GMTaskResult nativeGetContactsFromServer(int currentPage, int pageCount);
    /**
     * currentPage and pageCount are passed through as given; paging rules live in native code.
     */
    public GMTaskResult getContactsFromServer(int currentPage, int pageCount)
    {
        return nativeGetContactsFromServer(currentPage, pageCount);
    }

    native GMTaskResult nativeAddContact(long contactId, String reason);
    public GMTaskResult addContact(long contactId, String reason) { return nativeAddContact(contactId, reason);
    }

    native int nativeInsertContact(GMContact contact);
    /**
     * Unlike the server operations, this returns a native int status rather than a GMTaskResult.
     */
    public int insertContact(GMContact contact) { return nativeInsertContact(contact);
    }

    native GMTaskResult nativeDeleteContact(long contactId, boolean isDelete);
    /**
     * The isDelete flag is forwarded as is; this layer adds no meaning to it.
     */
    public GMTaskResult deleteContact(long contactId, boolean isDelete)
    {
        return nativeDeleteContact(contactId, isDelete);
    }

    native GMTaskResult nativeModifyContactInfo(GMContact contact);
    public GMTaskResult modifyContact(GMContact contact) {
        return nativeModifyContactInfo(contact);
    }

    native GMTaskResult nativeModifyRemark(long contactId, String remark);
    public GMTaskResult modifyRemark(long contactId, String remark)
    {
        return nativeModifyRemark(contactId, remark);
    }

    native GMTaskResult nativeAcceptInvitation(long contactId);
    public GMTaskResult acceptInvitation(long contactId)
    {
        return nativeAcceptInvitation(contactId);
    }
    
	native GMTaskResult nativeDeclineInvitation(long contactId);
    public GMTaskResult declineInvitation(long contactId) {
		return nativeDeclineInvitation(contactId);
	}

    native GMTaskResult nativeGetBlackListFromServer(int currentPage, int pageCount);
    /**
     * Same paging pattern as getContactsFromServer, applied to the blacklist.
     */
    public GMTaskResult getBlackListFromServer(int currentPage, int pageCount)
    {
        return nativeGetBlackListFromServer(currentPage, pageCount);
    }

    native GMTaskResult nativeAddToBlackList(long contactId);
    public GMTaskResult addToBlackList(long contactId)
    {
        return nativeAddToBlackList(contactId);
    }

    native GMTaskResult nativeRemoveFromBlackList(long contactId);
    public GMTaskResult removeFromBlackList(long contactId)
    {
        return  nativeRemoveFromBlackList(contactId);
    }

    native GMTaskResult nativeGetDonotDisturbListFromServer(int currentPage, int pageCount);
    //获取免打扰用户列表
    public GMTaskResult getDonotDisturbListFromServer(int currentPage, int pageCount)
    {
        // The do-not-disturb list follows the same page-based request shape as the contact and
        // blacklist queries.
        return nativeGetDonotDisturbListFromServer(currentPage, pageCount);
    }

    native GMTaskResult nativeAddToDonotDisturbList(long contactId);
    //添加用户到免打扰列表
    public GMTaskResult addToDonotDisturbList(long contactId)
    {
        return nativeAddToDonotDisturbList(contactId);
    }

    native GMTaskResult nativeRemoveFromDonotDisturbList(long contactId);
    //从免打扰列表删除用户
    public GMTaskResult removeFromDonotDisturbList(long contactId)
    {
        return nativeRemoveFromDonotDisturbList(contactId);
    }

    native boolean nativeIsDonotDisturb(long contactId);
    //是否是免打扰用户
    public boolean isDonotDisturb(long contactId)
    {
        // Answered from native state as a boolean, with no GMTaskResult involved.
        return nativeIsDonotDisturb(contactId);
    }
}
