/*
 * Declares callbacks for chat room events. Join, exit and removal report the room by its long id
 * with a List of GMChatroomMemberInfo, and removal also gives a GMConstant.LeaveChatroomReason.
 * Invitation, blacklist, mute, admin and ownership changes pass the GMChatRoom object with a
 * single member, plus an invite reason string or an int mute duration.
 */
package net.garroria.im;

import java.util.List;

import net.garroria.im.chat.GMChatRoom;
import net.garroria.im.chat.GMChatroomMemberInfo;
import net.garroria.im.chat.GMConstant;

public interface GMChatRoomChangeListener {

    void onMemberJoined(long chatRoomId, List<GMChatroomMemberInfo> members);

    void onMemberExited(long chatRoomId, List<GMChatroomMemberInfo> members);

    void onRemovedFromChatRoom(long chatRoomId, List<GMChatroomMemberInfo> members, GMConstant.LeaveChatroomReason reason);

    void onInvited(GMChatRoom chatRoom, GMChatroomMemberInfo inviter, String reason);

    void onAddedToBlackList(GMChatRoom chatRoom, GMChatroomMemberInfo member);

    void onRemovedFromBlackList(GMChatRoom chatRoom, GMChatroomMemberInfo member);

    void onAddedToMuteList(GMChatRoom chatRoom, GMChatroomMemberInfo member, int muteDuration);

    void onRemovedFromMuteList(GMChatRoom chatRoom, GMChatroomMemberInfo member);

    void onAddedToAdmin(GMChatRoom chatRoom, GMChatroomMemberInfo member);

    void onRemovedFromAdmin(GMChatRoom chatRoom, GMChatroomMemberInfo member);

    void onBecomeOwner(GMChatRoom chatRoom, GMChatroomMemberInfo member);
}
