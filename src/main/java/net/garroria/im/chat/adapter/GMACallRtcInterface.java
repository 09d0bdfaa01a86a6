/*
 * Marker interface for the call RTC adapter; it declares no methods.
 */
package net.garroria.im.chat.adapter;

public interface GMACallRtcInterface {

}
