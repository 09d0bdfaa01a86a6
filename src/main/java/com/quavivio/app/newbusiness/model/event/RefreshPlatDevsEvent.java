/*
 * Holds only a public, mutable action code whose default is 1.
 */
package com.quavivio.app.newbusiness.model.event;

public class RefreshPlatDevsEvent {
    public int action=1;
}
