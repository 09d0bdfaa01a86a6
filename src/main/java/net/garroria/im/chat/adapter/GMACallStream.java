/*
 * Read-only record of one call stream. The class declares getters but no setters or constructor,
 * so nothing in it assigns the four strings, and each stays null until it is filled from outside.
 */
package net.garroria.im.chat.adapter;

/**
 * One audio or video stream of a call as the engine reports it: the member, the stream and the
 * names shown for it.
 */
public class GMACallStream extends GMABase {
    private String memId;
    private String streamId;
    private String fullName;
    private String userName;

    public String getMemId() {
        return memId;
    }

    public String getStreamId() {
        return streamId;
    }

    public String getFullName() {
        return fullName;
    }

    public String getUserName() {
        return userName;
    }
}
