/*
 * Implements the call RTC adapter interface, declaring only a log tag.
 */
package net.garroria.im.chat.adapter;

public class GMACallRtcImpl implements GMACallRtcInterface {

	public static final String TAG = "GMACallRtcImpl";

}
