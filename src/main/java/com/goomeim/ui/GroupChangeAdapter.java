/*
 * Implements every group-change callback with an empty body, so a screen can subclass it and
 * override only the events it follows. The remaining group, membership, admin, owner and mute-list
 * events are then ignored without any code in the screen.
 */
package com.goomeim.ui;

import net.garroria.im.GMGroupChangeListener;

import java.util.List;

/** A group listener that ignores every event; a screen overrides the ones it follows. */
public class GroupChangeAdapter implements GMGroupChangeListener {
    /**
     * Each override below is deliberately empty; subclasses replace the ones they need.
     */
    @Override
    public void onAutoAcceptInvitationFromGroup(String groupId, String inviter, String inviteMessage) {
    }

    @Override
    public void onInvitationReceived(String groupId, String inviter, String groupName, String inviteMessage) {
    }

    @Override
    public void onRequestToJoinReceived(String groupId, String applicant, String groupName, String applyMessage) {
    }

    @Override
    public void onRequestToJoinAccepted(String groupId, String groupName, String accepter) {
    }

    @Override
    public void onRequestToJoinDeclined(String groupId, String groupName, String decliner, String declineMessage) {
    }

    @Override
    public void onInvitationAccepted(String groupId, String invitee, String reason) {
    }

    @Override
    public void onInvitationDeclined(String groupId, String invitee, String reason) {
    }

    @Override
    public void onUserRemoved(String groupId, String groupName) {
    }

    @Override
    public void onGroupDestroyed(String groupId, String groupName) {
    }

    @Override
    public void onMemberJoined(String groupId, String member) {
    }

    @Override
    public void onMemberExited(String groupId, String member) {
    }

    @Override
    public void onAdminAdded(String groupId, String administrator) {
    }

    @Override
    public void onAdminRemoved(String groupId, String administrator) {
    }

    @Override
    public void onOwnerChanged(String groupId, String newOwner, String oldOwner) {
    }

    @Override
    public void onMuteListAdded(String chatRoomId, List<String> mutes, long expireTime) {
    }

    @Override
    public void onMuteListRemoved(String chatRoomId, List<String> mutes) {
    }
}
