/*
 * Supplies empty bodies for the chat room callbacks, so a subclass given to
 * GMAChatRoomManager.setListener overrides only the events it handles and the rest are ignored.
 * The callbacks fall into two groups: event notices from onUserJoinChatroom through
 * wasRemovedFromMuteList, which take a room id or GMChatRoom plus member data, and replies from
 * onGetChatroomFromServerWithPage onward, which take an int reqId and an int errCode along with
 * any result. No method keeps state or calls another.
 */
package net.garroria.im.chat.adapter;

import java.util.List;

import net.garroria.im.chat.GMChatRoom;
import net.garroria.im.chat.GMChatroomMemberInfo;

public abstract class GMAChatRoomManagerListener implements GMAChatRoomManagerListenerInterface {

    /**
     * roomId is a long id here, while most other callbacks receive a full GMChatRoom object.
     */
    @Override
    public void onUserJoinChatroom( long roomId, List<GMChatroomMemberInfo> users) { }


    /*!
     @brief
     离开聊天室
     */
    @Override
    public void onUserLeaveChatroom( long roomId, List<GMChatroomMemberInfo> members) { }

    /**
     * Differs from onUserLeaveChatroom only by the extra int reason, which the default ignores.
     */
    @Override
    public void onUserDismissFromChatroom( long roomId, List<GMChatroomMemberInfo> members, int reason) { }

    /**
     * Receives the room, the inviter and a reason string; the default ignores all three.
     */
    @Override
    public void wasInvitedToJoinChatroom(GMChatRoom chatRoomInfo, GMChatroomMemberInfo inviter, String reason) { }
    /*!
         @brief
         成为群主
         */
    @Override
    public void didBecomeOwner(GMChatRoom chatRoomInfo, GMChatroomMemberInfo oldOwner) { }
    /*!
     @brief
     被添加到聊天室管理员列表
     */
    @Override
    public void wasAddedToAdminList(GMChatRoom chatRoomInfo, GMChatroomMemberInfo admin) { }
    /*!
         @brief
         被从管理员列表中移除
         */
    @Override
    public void wasRemovedFromAdminList(GMChatRoom chatRoomInfo, GMChatroomMemberInfo admin) { }
    /*!
     @brief
     被添加到聊天室黑名单
     */
    @Override
    public void wasAddedToBlackList(GMChatRoom chatRoomInfo, GMChatroomMemberInfo member) { }

    /*!
     @brief
     被移出聊天室黑名单
     */
    @Override
    public void wasRemovedFromBlackList(GMChatRoom chatRoomInfo, GMChatroomMemberInfo member) { }

    /*!
     @brief
     被加入禁言列表

     @param duration 禁言时长
     */
    @Override
    public void wasAddedToMuteList(GMChatRoom chatRoomInfo, GMChatroomMemberInfo member, int duration) { }

    /*!
     @brief
     被移出禁言列表
     */
    @Override
    public void wasRemovedFromMuteList(GMChatRoom chatRoomInfo, GMChatroomMemberInfo member) { }


    /**
     * Paged replies do not share a parameter order: this one and
     * onGetJoinedChatroomsFromServerWithPage take page before the list,
     * onGetChatroomMemberListFromServerWithId puts nextPage after errCode, and the blacklist and
     * mute list replies put nextPage before errCode.
     */
    @Override
    public void onGetChatroomFromServerWithPage(int reqId,  int page, List<GMChatRoom> chatRoomList, int errCode) { }

    @Override
    public void onGetJoinedChatroomsFromServerWithPage(int reqId,  int page, List<GMChatRoom> chatRoomList, int errCode) { }

    @Override
    public void onCreateChatroomWithSubject(int reqId, GMChatRoom chatRoomInfo, int errCode) { }

    @Override
    public void onInviteFriendJoinChatroom(int reqId, GMChatRoom chatRoomInfo, int errCode) { }

    @Override
    public void onJoinChatroom(int reqId, GMChatRoom chatRoomInfo, int errCode) { }

    /**
     * Leave and destroy replies carry only reqId and errCode, with no room object.
     */
    @Override
    public void onLeaveChatroom(int reqId, int errCode) { }

    @Override
    public void onDestroyChatroom(int reqId, int errCode) { }

    @Override
    public void onGetChatroomSpecificationFromServerWithId(int reqId, GMChatRoom chatRoomInfo, int errCode) { }

    @Override
    public void onGetChatroomMemberListFromServerWithId(int reqId, List<GMChatroomMemberInfo> member, int errCode, int nextPage) { }

    /**
     * Blacklist and mute list replies deliver user ids as a long array rather than member objects.
     */
    @Override
    public void onGetBlacklistFromServerWithId(int reqId, long[] userListId, int nextPage, int errCode) { }

    @Override
    public void onGetMuteListFromServerWithId(int reqId, long[] userListId, int nextPage, int errCode) { }

    @Override
    public void onBlockMember(int reqId, GMChatRoom chatRoomInfo, int errCode) { }

    @Override
    public void onUnBlockMember(int reqId, GMChatRoom chatRoomInfo, int errCode) { }

    @Override
    public void onMuteMember(int reqId, GMChatRoom chatRoomInfo, int errCode) { }

    @Override
    public void onUnMuteMember(int reqId, GMChatRoom chatRoomInfo, int errCode) { }

    @Override
    public void onUpdateSubject(int reqId, GMChatRoom chatRoomInfo, int errCode) { }

    @Override
    public void onUpdateDescription(int reqId, GMChatRoom chatRoomInfo, int errCode) { }

    @Override
    public void onRemoveMember(int reqId, GMChatRoom chatRoomInfo, int errCode) { }

    @Override
    public void onUpdateChatroomOwner(int reqId, GMChatRoom chatroomInfo, int errCode) { }

    @Override
    public void onAddAdmin(int reqId, GMChatRoom chatRoomInfo, int errCode) { }

    @Override
    public void onRemoveAdmin(int reqId, GMChatRoom chatRoomInfo, int errCode) { }

    /**
     * Carries the enable flag as its own boolean next to the room object;
     * onGetForbidViewMainpageFromServer does the same with forbid.
     */
    @Override
    public void onGetPushServiceEnableFromServer(int reqId, GMChatRoom chatRoomInfo, boolean enable, int errCode) { }

    @Override
    public void onUpdatePushService(int reqId, GMChatRoom chatRoomInfo, int errCode) { }

    @Override
    public void onUpdateChatroomNicknameAndAvatar(int reqId, GMChatRoom chatRoomInfo, int errCode) { }

    /**
     * The only reply that delivers a single GMChatroomMemberInfo and no room object.
     */
    @Override
    public void onGetChatroomMemberInfo(int reqId, GMChatroomMemberInfo member, int errCode) { }

    @Override
    public void onGetForbidViewMainpageFromServer(int reqId, GMChatRoom chatRoomInfo, boolean forbid, int errCode) { }

    @Override
    public void onSetForbidViewMainpageRsp(int reqId, GMChatRoom chatRoomInfo, int errCode) { }
}
