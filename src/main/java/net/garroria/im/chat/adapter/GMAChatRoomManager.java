/*
 * Wraps chat room operations for native code: the public constructor runs nativeInit, setListener
 * hands a GMAChatRoomManagerListener to native code, and every public method forwards its
 * arguments to a same-named native method and returns that method's result. Most methods return a
 * GMTaskResult; getChatroomInfoFromDB and getChatroomMemberListFromDB return data, and
 * isInChatroom, isForbidenViewMainpage and isPushServiceEnable return a boolean. Apart from the
 * member count computed in createChatroomWithSubject, no argument is checked or changed in Java.
 */
package net.garroria.im.chat.adapter;

import java.util.List;

import net.garroria.im.chat.GMChatRoom;
import net.garroria.im.chat.GMChatroomMemberInfo;
import net.garroria.im.chat.GMTaskResult;

public class GMAChatRoomManager {
    /**
     * Runs nativeInit before any other call can reach native code; unlike GMAChatManager, this
     * constructor is public.
     */
    public GMAChatRoomManager() {
        nativeInit();
    }

    /**
     * The listener goes straight to native code; no field in this class keeps a reference to it.
     */
    public void setListener( GMAChatRoomManagerListener listener) {
        nativeSetListener(listener);
    }

/*!
 @brief
 从服务器分页获取聊天室
 */

    public  GMTaskResult getChatroomsFromServerWithPage( int page,  int size) {
        // page and size are passed through unchecked, so zero, negative or very large values reach
        // the native call as given; the same holds for every paged method in this class.
        return nativeGetChatroomsFromServerWithPage(page, size);
    }

/*!
 @brief
 从服务器分页获取已加入的聊天室
 */

    public  GMTaskResult getJoinedChatroomsFromServerWithPage( int page,  int size) {
        return nativeGetJoinedChatroomsFromServerWithPage(page, size);
    }

/*!
 @brief
 创建聊天室
 */

    public  GMTaskResult createChatroomWithSubject( int type,  String subject, GMChatroomMemberInfo owner, double latitude,  double longitude,  String location,  List<GMChatroomMemberInfo> members,  String description,  int pushService,  String location_g) {
        // This is the one place Java derives a value: nMemberLength is members.size(), or 0 when
        // members is null, so a null list and an empty list both give 0, while a list of three
        // members gives 3. The null list itself is still passed along with the count. pushService
        // is an int here, while updatePushService takes a boolean.
        return nativeCreateChatroomWithSubject(type, subject, owner, latitude, longitude, location, members, (members == null ? 0 : members.size()), description, pushService, location_g);
    }

/*!
 @brief
 邀请用户加入聊天室
 */

    public GMTaskResult inviteFriendJoinChatroom( long chatroomId, GMChatroomMemberInfo inviter, long[] users, String message) {
        // The users array is forwarded with no separate count, unlike the members list in
        // createChatroomWithSubject, and it is not checked for null.
        return nativeInviteFriendJoinChatroom(chatroomId, inviter, users, message);
    }

/*!
 @brief
 加入聊天室
 */

    public GMTaskResult joinChatRoom(long chatroomId,  double latitude,  double longitude,  String nickname,  String avatar) {
        return nativeJoinChatRoom(chatroomId, latitude, longitude, nickname, avatar);
    }

/*!
 @brief
 离开聊天室
 */

    public  GMTaskResult leaveChatRoom(long chatroomId) {
        return nativeLeaveChatRoom(chatroomId);
    }

/*!
 @brief
 解散聊天室
 */

    public GMTaskResult destroyChatroom(long chatroomId) {
        return nativeDestroyChatroom(chatroomId);
    }

/*!
 @brief
 从DB中获取聊天室
 */

    public GMChatRoom getChatroomInfoFromDB(long chatroomId) {
        // Returns a GMChatRoom directly, where getChatroomSpecificationFromServerWithId returns a
        // GMTaskResult for the same id.
        return nativeGetChatroomInfoFromDB(chatroomId);
    }

/*!
 @brief
 从服务器获取聊天室详细信息
 */

    public GMTaskResult getChatroomSpecificationFromServerWithId(long chatroomId) {
        return nativeGetChatroomSpecificationFromServerWithId(chatroomId);
    }

/*!
 @brief
 从服务器分页获取聊天室成员列表
 */

    public GMTaskResult getChatroomMemberListFromServerWithId(long chatroomId,  int page,  int size) {
        return nativeGetChatroomMemberListFromServerWithId(chatroomId, page, size);
    }

/*!
 @brief
 从DB中获取聊天室成员列表
 */

    public List<GMChatroomMemberInfo> getChatroomMemberListFromDB(long chatroomId) {
        // Returns the list directly and takes no page or size, unlike
        // getChatroomMemberListFromServerWithId, which is paged and returns a GMTaskResult.
        return nativeGetChatroomMemberListFromDB(chatroomId);
    }

/*!
 @brief
 判断是否在聊天室
 */

    public  boolean isInChatroom(long chatroomId,  long userId) {
        return nativeIsInChatroom(chatroomId, userId);
    }

/*!
 @brief
 更新群主题
 */

    public GMTaskResult updateSubject( long chatroomId,  String subject) {
        return nativeUpdateSubject(chatroomId, subject);
    }

/*!
 @brief
更新群描述
 */

    public  GMTaskResult updateDescription( long chatroomId,  String description) {
        return nativeUpdateDescription(chatroomId, description);
    }

/*!
 @brief
 更新聊天室消息推送设置
 */

    public GMTaskResult updatePushService( long chatroomId, boolean pushService) {
        return nativeUpdatePushService(chatroomId, pushService);
    }

/*!
 @brief
 移除聊天室成员
 */

    public  GMTaskResult removeMember( long chatroomId,  long memberId) {
        return nativeRemoveMember(chatroomId, memberId);
    }

/*!
 @brief
 更新群主
 */

    public  GMTaskResult updateChatroomOwner( long chatroomId,  long newOwnerId) {
        return nativeUpdateChatroomOwner(chatroomId, newOwnerId);
    }
/*!
 @brief
 添加管理员
 */

    public GMTaskResult addAdmin(long chatroomId,  long memberId) {
        return nativeAddAdmin(chatroomId, memberId);
    }

/*!
 @brief
 移除管理员
 */

    public GMTaskResult removeAdmin( long chatroomId, long memberId) {
        return nativeRemoveAdmin(chatroomId, memberId);
    }

/*!
 @brief
 从服务器分页获取聊天室黑名单
 */

    public  GMTaskResult getBlacklistFromServerWithId( long chatroomId,  int page,  int size) {
        return nativeGetBlacklistFromServerWithId(chatroomId, page, size);
    }

/*!
 @brief
 从服务器分页获取聊天室禁言列表
 */

    public  GMTaskResult getMuteListFromServerWithId( long chatroomId,  int page,  int size) {
        return nativeGetMuteListFromServerWithId(chatroomId, page, size);
    }

/*!
 @brief
 添加到聊天室黑名单
 */

    public  GMTaskResult blockMember( long chatroomId,  long memberId) {
        return nativeBlockMember(chatroomId, memberId);
    }

/*!
 @brief
 将用户移出聊天室黑名单
 */

    public GMTaskResult unblockMember( long chatroomId,  long memberId) {
        return nativeUnblockMember(chatroomId, memberId);
    }

/*!
 @brief
 将用户加入禁言列表
 */

    public  GMTaskResult muteMember( long chatroomId,  long memberId,  int duration) {
        // duration is forwarded unchanged, with no check for zero or negative values.
        return nativeMuteMember(chatroomId, memberId, duration);
    }

/*!
 @brief
 将用户移出禁言列表
 */

    public GMTaskResult unmuteMember( long chatroomId,  long memberId) {
        return nativeUnmuteMember(chatroomId, memberId);
    }

/*!
 @brief
 从服务器获取是否接收聊天室消息推送
 */

    public GMTaskResult getPushServiceEnableFromServer( long chatroomId) {
        return nativeGetPushServiceEnableFromServer(chatroomId);
    }

/*!
 @brief
 更新聊天室内用户昵称和头像
 */

    public GMTaskResult updateChatroomNicknameAndAvatar( long chatroomId,  String nickname,  String avatar) {
        return nativeUpdateChatroomNicknameAndAvatar(chatroomId, nickname, avatar);
    }

/*!
 @brief
 获取聊天室成员信息
 */

    public GMTaskResult getChatroomMemberInfo( long chatroomId,  long memberId) {
        return nativeGetChatroomMemberInfo(chatroomId, memberId);
    }

/*!
 @brief
 从服务器获取聊天室用户主页查看权限
 */

    public GMTaskResult getForbidenViewMainpageFromServer( long chatroomId,  long userId) {
        return nativeGetForbidenViewMainpageFromServer(chatroomId, userId);
    }

/*!
 @brief
 获取聊天室用户主页查看权限
 */

    public  boolean isForbidenViewMainpage( long chatroomId,  long userId) {
        // Returns a boolean directly, whereas getForbidenViewMainpageFromServer above returns a
        // GMTaskResult for the same pair of ids.
        return nativeIsForbidenViewMainpage(chatroomId, userId);
    }

/*!
 @brief
 设置聊天室用户主页查看权限
 */

    public GMTaskResult setForbidViewMainpage(boolean aEnable, long chatroomId) {
        // Argument order differs from the rest of the class: the boolean comes first and the room
        // id second, and nativeSetForbidViewMainpage keeps that order.
        return nativeSetForbidViewMainpage(aEnable, chatroomId);
    }

/*!
 @brief
 获取聊天室的消息推送设置
 */

    public boolean isPushServiceEnable(  long chatroomId) {
        // Returns the push setting as a boolean directly; getPushServiceEnableFromServer returns a
        // GMTaskResult instead.
        return nativeIsPushServiceEnable(chatroomId);
    }

    /**
     * Native counterparts of the public methods above; each takes the same arguments in the same
     * order, except nativeCreateChatroomWithSubject, which adds nMemberLength right after members.
     */
    native GMTaskResult nativeGetChatroomsFromServerWithPage( int page,  int size);

    native GMTaskResult nativeGetJoinedChatroomsFromServerWithPage( int page,  int size);

    /**
     * createChatroomWithSubject fills nMemberLength from the list size, or 0 for null; any other
     * caller in this package supplies the count itself.
     */
    native GMTaskResult nativeCreateChatroomWithSubject( int type,  String subject, GMChatroomMemberInfo owner, double latitude, double longitude, String location, List<GMChatroomMemberInfo> members,int nMemberLength, String description,  int pushService, String location_g);

    native GMTaskResult nativeInviteFriendJoinChatroom( long chatroomId, GMChatroomMemberInfo owner,  long[] members, String message);

    native GMTaskResult nativeJoinChatRoom( long chatroomId, double latitude, double longitude, String nickname, String avatar);

    native GMTaskResult nativeLeaveChatRoom( long chatroomId);

    native GMTaskResult nativeDestroyChatroom( long chatroomId);

    native GMChatRoom nativeGetChatroomInfoFromDB( long chatroomId);

    native GMTaskResult nativeGetChatroomSpecificationFromServerWithId( long chatroomId);

    native GMTaskResult nativeGetChatroomMemberListFromServerWithId( long chatroomId,  int page,  int size);

    native List<GMChatroomMemberInfo> nativeGetChatroomMemberListFromDB( long chatroomId);

    native boolean nativeIsInChatroom( long chatroomId,  long userId);

    native GMTaskResult nativeUpdateSubject( long chatroomId,  String subject);

    native GMTaskResult nativeUpdateDescription( long chatroomId,  String description);

    native GMTaskResult nativeUpdatePushService( long chatroomId,  boolean pushService);

    native GMTaskResult nativeRemoveMember( long chatroomId,  long memberId);

    native GMTaskResult nativeUpdateChatroomOwner( long chatroomId,  long newOwnerId);

    native GMTaskResult nativeAddAdmin( long chatroomId,  long memberId);

    native GMTaskResult nativeRemoveAdmin( long chatroomId,  long memberId);

    native GMTaskResult nativeGetBlacklistFromServerWithId( long chatroomId,  int page,  int size);

    native GMTaskResult nativeGetMuteListFromServerWithId( long chatroomId,  int page,  int size);

    native GMTaskResult nativeBlockMember( long chatroomId,  long memberId);

    native GMTaskResult nativeUnblockMember( long chatroomId,  long memberId);

    native GMTaskResult nativeMuteMember( long chatroomId,  long memberId,  int duration);

    native GMTaskResult nativeUnmuteMember( long chatroomId,  long memberId);

    native GMTaskResult nativeGetPushServiceEnableFromServer( long chatroomId);

    native GMTaskResult nativeUpdateChatroomNicknameAndAvatar( long chatroomId,  String nickname,  String avatar);

    native GMTaskResult nativeGetChatroomMemberInfo( long chatroomId,  long memberId);

    native GMTaskResult nativeGetForbidenViewMainpageFromServer( long chatroomId,  long userId);

    native boolean nativeIsForbidenViewMainpage( long chatroomId,  long userId);

    native GMTaskResult nativeSetForbidViewMainpage( boolean enable, long chatroomId);

    native boolean nativeIsPushServiceEnable( long chatroomId);

    /**
     * Package-private like the other native methods, so only code in this package can call
     * nativeSetListener or nativeInit without going through the public wrappers.
     */
    native void nativeSetListener( GMAChatRoomManagerListener listener);

    native void nativeInit();
}
