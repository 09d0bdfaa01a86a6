/*
 * Declares callbacks for group events: invitations and join requests with their accept, decline or
 * auto-accept outcomes, member arrivals and departures, admin and owner changes, user removal,
 * group destruction and mute list changes. Groups and users are identified by String ids here,
 * unlike the long ids of the chat room listener; most methods name at most one user, while the two
 * mute list methods take a List.
 */
package net.garroria.im;

import java.util.List;

/**
 * Group Chat Event Listener
 */
public interface GMGroupChangeListener {

     void onAutoAcceptInvitationFromGroup(String groupId,
                                          String inviter,
                                          String inviteMessage);

     void onInvitationReceived(String groupId,
                               String inviter,
                               String groupName,
                               String inviteMessage);

     void onRequestToJoinReceived(String groupId,
                                  String applicant,
                                  String groupName,
                                  String applyMessage);

     void onRequestToJoinAccepted(String groupId,
                                  String groupName,
                                  String accepter);

     void onRequestToJoinDeclined(String groupId,
                                  String groupName,
                                  String decliner,
                                  String declineMessage);

     void onInvitationAccepted(String groupId,
                               String invitee,
                               String reason);

     void onInvitationDeclined(String groupId,
                               String invitee,
                               String reason);

     void onUserRemoved(String groupId,
                        String groupName);

     void onGroupDestroyed(String groupId,
                           String groupName);

     void onMemberJoined(String groupId,
                         String member);

     void onMemberExited(String groupId,
                         String member);

     void onAdminAdded(String groupId,
                       String administrator);

     void onAdminRemoved(String groupId,
                         String administrator);

     void onOwnerChanged(String groupId,
                         String newOwner,
                         String oldOwner);

     /**
      * Both mute list methods name their first parameter chatRoomId, while every other method here
      * uses groupId; expireTime is a long, unlike the int muteDuration of the chat room listener's
      * onAddedToMuteList.
      */
     void onMuteListAdded(String chatRoomId,
                          List<String> mutes,
                          long expireTime);

     void onMuteListRemoved(String chatRoomId,
                            List<String> mutes);
}
