/*
 * Callback contract for contact events, each keyed by the other user's id; invitations also carry
 * a reason string.
 */
package net.garroria.im.chat.adapter;

public interface GMAContactListenerInterface
{
	public void onContactAdded(long uid);
	public void onContactDeleted(long uid);
	public void onContactInvited(long uid, String reason);
	public void onContactAgreed(long uid);
	public void onContactRefused(long uid);
}
