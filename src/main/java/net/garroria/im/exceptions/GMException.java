/*
 * Checked exception carrying only a message, so callers must catch or declare it.
 */
package net.garroria.im.exceptions;

/**
 * Failure of an IM SDK call that reports its errors by throwing.
 */
public class GMException extends Exception {

    public GMException(String message) {
        super(message);
    }
}
