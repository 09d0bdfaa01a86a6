/*
 * Wraps an adapter object in emaObject so that equality and hashing follow the wrapped GMABase
 * when one is present, and fall back to Object identity otherwise.
 */
package net.garroria.im.chat;

import net.garroria.im.chat.adapter.GMABase;

public class GMBase<T> {
    protected T emaObject;

    @Override
    public boolean equals(Object obj) {
        // Two wrappers are equal when their wrapped objects are; a wrapper also equals a bare
        // GMABase that equals its wrapped object.
        if (emaObject != null && emaObject instanceof GMABase
                && obj != null && obj instanceof GMBase) {
            Object o = ((GMBase) obj).emaObject;
            return emaObject.equals(o);
        }
        if (emaObject != null && emaObject instanceof GMABase
                && obj != null && obj instanceof GMABase) {
            return emaObject.equals(obj);
        }
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        if (emaObject != null && emaObject instanceof GMABase) {
            return emaObject.hashCode();
        }
        return super.hashCode();
    }
}
