/*
 * Holds a screen's MediaPlayer and frees it on release.
 */
package com.quavivio.app.all.util;

import android.media.MediaPlayer;

/**
 * A screen's own player of a sound; release() frees it when the screen goes.
 */
public class AudioPlayer {
    private MediaPlayer player;

    public void release() {
        if (player != null) {
            player.release();
            // Setting the field to null makes a second release do nothing.
            player = null;
        }
    }
}
