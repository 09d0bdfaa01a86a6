/*
 * Called with the list position of a voice message once it has played to its end.
 */
package com.goomeim.chat;

/** Hears that the voice message at a position of the message list has finished playing. */
public interface VoicePlayListener {
    void onPlayFinished(int position);
}
