/*
 * Immutable holder of a user id; equals is not overridden, so two instances with the same uid are
 * not equal.
 */
package net.garroria.im.chat;

/**
 * An IM user known by id: the logged-in user of the session, or a contact.
 */
public class GMContact {
    private final long uid;

    public GMContact(long uid) {
        this.uid = uid;
    }

    public long getUid() {
        return uid;
    }
}
