package com.quavivio.app.newbusiness.ui.audioRecord;

/**
 * What the audio room's fragments ask of their activity.
 */
public interface AudioFragmentListener {
    /** The user asked to start (0) or to stop (10) the device's recording. */
    void onVoiceAction(int action);

    /** The device's voice room opened: the device records. */
    void onVoiceOpened();
}
