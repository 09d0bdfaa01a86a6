/*
 * Read-only view of a call stream that forwards each getter to the GMACallStream given at
 * construction.
 */
package net.garroria.im.chat;

import net.garroria.im.chat.adapter.GMACallStream;

class GMCallStream extends GMBase<GMACallStream> {

    /**
     * The adapter is kept here rather than in emaObject, so the inherited equals and hashCode use
     * object identity.
     */
    GMACallStream gmaCallStream;

    GMCallStream(GMACallStream streamAdapter) {
        gmaCallStream = streamAdapter;
    }

    public String getMemId() {
        return gmaCallStream.getMemId();
    }

    public String getStreamId() {
        return gmaCallStream.getStreamId();
    }

    public String getFullName() {
        return gmaCallStream.getFullName();
    }

    public String getUserName() {
        return gmaCallStream.getUserName();
    }
}
