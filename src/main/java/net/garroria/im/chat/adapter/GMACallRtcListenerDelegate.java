/*
 * Handle-backed listener delegate type inheriting GMABase equality, with no members.
 */
package net.garroria.im.chat.adapter;

public class GMACallRtcListenerDelegate extends GMABase {
	
}
