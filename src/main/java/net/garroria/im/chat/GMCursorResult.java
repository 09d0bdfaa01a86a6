/*
 * Pairs a paged list result with a cursor string, empty by default and set only inside this
 * package.
 */
package net.garroria.im.chat;

import java.util.List;

/**
 * 分页返回结果类
 */
public class GMCursorResult<T> extends GMResult<List<T>> {
    private String cursor = "";

    void setCursor(String _cursor) {
        cursor = _cursor;
    }

    public String getCursor() {
        return cursor;
    }
}
