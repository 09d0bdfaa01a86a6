/*
 * Holds two server-supplied settings as strings, with defaults that stand when nothing replaces
 * them; record_time must be split on commas before use, so the default yields 60, 300, 600 and -1.
 */
package com.quavivio.app.all.log;

/**
 * The settings the server hands the app (AllOnlineApp.getAppConfig()) that the device recordings
 * read: the tip of the audio room's start screen and the recording durations offered.
 */
public class AppConfigs {
    /** The tip shown above "start recording"; empty keeps the layout's own. */
    private String carol_voice_tips_cn = "";
    /** The recording durations offered, in seconds, comma-separated; -1 records until stopped. */
    private String record_time = "60,300,600,-1";

    public String getCarol_voice_tips_cn() {
        return carol_voice_tips_cn;
    }

    public String getRecord_time() {
        return record_time;
    }
}
