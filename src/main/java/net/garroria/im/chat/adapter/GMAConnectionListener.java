/*
 * Base listener whose connection-state callback is empty, so subclasses override it only when
 * needed.
 */
package net.garroria.im.chat.adapter;

public abstract class GMAConnectionListener implements GMAConnectionListenerInterface
{
    @Override
    public void onConnStateChanged(int eventId)
    {
    }
}
