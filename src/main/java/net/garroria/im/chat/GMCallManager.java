/*
 * Pairs one client with the engine's call manager; the package-private constructor means only code
 * in net.garroria.im.chat creates it.
 */
package net.garroria.im.chat;

import net.garroria.im.chat.adapter.GMACallManager;

/**
 * Audio and video calls of the IM client ({@link GMClient#callManager()}), over the engine's call
 * manager.
 */
public class GMCallManager {
    private final GMClient client;
    private final GMACallManager callManagerAdapter;

    GMCallManager(GMClient client, GMACallManager callManagerAdapter) {
        this.client = client;
        this.callManagerAdapter = callManagerAdapter;
    }
}
