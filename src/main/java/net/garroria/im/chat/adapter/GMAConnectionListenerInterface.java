/*
 * Callback contract for connection state changes, each reported as an int event id.
 */
package net.garroria.im.chat.adapter;

public interface GMAConnectionListenerInterface
{
    public void onConnStateChanged(int eventId);
}
