/*
 * Tells a listener that the IM connection went up or down, without saying which.
 */
package com.goomeim.message;

/** Hears that the IM connection went up or down; the state is read from GMClient. */
public interface GMConnectionListener {
    void onConnectionStateChanged();
}
