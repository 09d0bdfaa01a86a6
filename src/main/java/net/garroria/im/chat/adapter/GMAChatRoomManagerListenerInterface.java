/*
 * Declares the callbacks through which the chat room layer reports results and events to the app.
 * Notifications pushed about other users or the current user (joins, leaves, removals,
 * invitations, owner, admin, blacklist and mute changes) carry no error code. Responses to chat
 * room requests (create, destroy, join, leave, invite, member and room queries, role and list
 * changes, name, description, push and main-page settings) all lead with an int errorCode.
 * Implementers must supply every method, since the interface has no default bodies.
 */
package net.garroria.im.chat.adapter;

import java.util.List;

import net.garroria.im.chat.GMChatRoom;
import net.garroria.im.chat.GMChatroomMemberInfo;

/**
 * Join, leave and dismiss events identify the room by a long chatRoomId and pass a list of
 * members, while the other notifications pass a GMChatRoom plus the acting admin or the affected
 * target. Most responses also carry an int reqTag. The member list, mute list and blacklist
 * responses carry currentPage and pageCount instead, and the mute list and blacklist deliver
 * member ids as a long[] rather than member objects. onDestroyChatroom and onLeaveChatroom report
 * only errorCode and reqTag, with no room object.
 */
public interface GMAChatRoomManagerListenerInterface
{
	/**
	 * 接收到聊天室成员加入消息(仅用于动态回调聊天室成员加入消息)
	 */
	public void onUserJoinChatroom(long chatRoomId, List<GMChatroomMemberInfo> membersList);
	
	/**
	 * 接收到聊天室成员离开消息(仅用于动态回调聊天室成员离开消息)
	 */
	public void onUserLeaveChatroom(long chatRoomId, List<GMChatroomMemberInfo> membersList);
	
	/**
	 * 接收到用户被剔除聊天室消息(仅用于回调用户被剔除消息)
	 */
	public void onUserDismissFromChatroom(long chatRoomId, List<GMChatroomMemberInfo> membersList, int reason);
	
	/**
	 * 接收聊天室邀请消息通知
	 */
	public void wasInvitedToJoinChatroom(GMChatRoom chatroom, GMChatroomMemberInfo admin, String reason);
	
	/**
	 * 申请成为聊天室的拥有者被接受了
	 */
	public void didBecomeOwner(GMChatRoom chatroom, GMChatroomMemberInfo admin);
	
	/**
	 *	接收用户被设为管理员消息
	 */
	public void wasAddedToAdminList(GMChatRoom chatroom, GMChatroomMemberInfo admin);
	
	/**
	 * 	接收用户被取消管理员消息
	 */
	public void wasRemovedFromAdminList(GMChatRoom chatroom, GMChatroomMemberInfo admin);

	/**
	 * 	接收用户被加入黑名单消息
	 */
	public void wasAddedToBlackList(GMChatRoom chatroom, GMChatroomMemberInfo target);
	
	/**
	 * 	接收用户被取消黑名单消息
	 */
	public void wasRemovedFromBlackList(GMChatRoom chatroom, GMChatroomMemberInfo target);

	/**
	 * 	接收用户被加入禁言消息
	 */
	public void wasAddedToMuteList(GMChatRoom chatroom, GMChatroomMemberInfo target, int muteExpireTime);
	
	/**
	 * 	接收用户被取消禁言消息
	 */
	public void wasRemovedFromMuteList(GMChatRoom chatroom, GMChatroomMemberInfo target);
	
	/**
	 * 服务器创建聊天室时的回调
	 */
	public void onCreateChatroomWithSubject(int errorCode, GMChatRoom chatroom, int reqTag);
	
	/**
	 * 服务器解散聊天室时的回调
	 */
	public void onDestroyChatroom(int errorCode, int reqTag);
	
	/**
	 * 服务器加入聊天室时的回调
	 */
	public void onJoinChatroom(int errorCode, GMChatRoom chatRoom, int reqTag);
	
	/**
	 * 服务器离开聊天室时的回调
	 */
	public void onLeaveChatroom(int errorCode, int reqTag);
	
	/**
	 * 点对点邀请加入聊天室回调
	 */
	public void onInviteFriendJoinChatroom(int errorCode, GMChatRoom chatRoom, int reqTag);

	/**
	 * 从服务器获取加入聊天室的session回调
	 */
	public void onGetJoinedChatroomsFromServerWithPage(int errorCode, int page, List<GMChatRoom> joinedChatRooms, int reqTag);
	
	/**
	 * 从服务器获聊天室成员信息时的回调
	 */
	public void onGetChatroomMemberListFromServerWithId(int errorCode, List<GMChatroomMemberInfo> chatroomMembers, int currentPage, int pageCount);
	
	/**
	 *	从服务器获取聊天室成员信息的回调
	 */
	public void onGetChatroomMemberInfo(int errorCode, GMChatroomMemberInfo member, int reqTag);
	
	/**
	 *	使用服务器获取聊天室id获取聊天室成员规格的回调
	 */
	public void onGetChatroomSpecificationFromServerWithId(int errorCode, GMChatRoom chatRoom, int reqTag);
	
	/**
	 * 修改聊天室Owner回调
	 */
	public void onUpdateChatroomOwner(int errorCode, GMChatRoom chatRoom, int reqTag);
	
	/**
	 * 修改聊天室昵称或头像回调
	 */
	public void onUpdateChatroomNicknameAndAvatar(int errorCode, GMChatRoom chatRoom, int reqTag);
	
	/**
	 * 设置管理员回调
	 */
	public void onAddAdmin(int errorCode, GMChatRoom chatRoom, int reqTag);
	
	/**
	 * 取消管理员回调
	 */
	public void onRemoveAdmin(int errorCode, GMChatRoom chatRoom, int reqTag);
	
	/**
	 * 禁言某一用户回调
	 */
	public void onMuteMember(int errorCode, GMChatRoom chatRoom, int reqTag);
	
	/**
	 *  取消禁言某一用户回调
	 */
	public void onUnMuteMember(int errorCode, GMChatRoom chatRoom, int reqTag);
	
	/**
	 *  从服务器获取聊天房启用禁言列表的回调
	 */
	public void onGetMuteListFromServerWithId(int errorCode, long[] mutedMembers, int currentPage, int pageCount);
	
	/**
	 * 加入聊天房黑名单的回调
	 */
	public void onBlockMember(int errorCode, GMChatRoom chatRoom, int reqTag);
	
	/**
	 * 解除聊天房黑名单的回调
	 */
	public void onUnBlockMember(int errorCode, GMChatRoom chatRoom, int reqTag);
	
	/**
	 *  从服务器获取聊天房黑名单列表的回调
	 */
	public void onGetBlacklistFromServerWithId(int errorCode, long[] blacklist, int currentPage, int pageCount);
	
	/**
	 * 踢用户出聊天室回调
	 */
	public void onRemoveMember(int errorCode, GMChatRoom chatRoom, int reqTag);
	
	/**
	 * 修改聊天室名称回调
	 */
	public void onUpdateSubject(int errorCode, GMChatRoom chatRoom, int reqTag);
	
	/**
	 * 修改聊天室描述回调
	 */
	public void onUpdateDescription(int errorCode, GMChatRoom chatRoom, int reqTag);
	
	/**
	 * 修改聊天房推送服务回调
	 */
	public void onUpdatePushService(int errorCode, GMChatRoom chatRoom, int reqTag);
	
	/**
	 *  从服务器获取聊天房是否开启推送服务的回调
	 */
	public void onGetPushServiceEnableFromServer(int errorCode, GMChatRoom chatRoom, boolean enabled, int reqTag);
	
	/**
	 * 设置聊天房在主页不可见回调
	 */
	public void onSetForbidViewMainpageRsp(int errorCode, GMChatRoom chatRoom, int reqTag);
	
	/**
	 *  从服务器获取聊天房不可见在主页状态
	 */
	public void onGetForbidViewMainpageFromServer(int errorCode, GMChatRoom chatRoom, boolean forbidden, int reqTag);
	
    /**
     * 获取服务器聊天室信息回调
     */
    public void onGetChatroomFromServerWithPage(int errorCode, int page, List<GMChatRoom> chatRoom, int reqTag);
}
