/*
 * Pairs a list of items, kept in the inherited data field, with nextPos, the offset at which the
 * next page starts.
 */
package net.garroria.im.chat;

import java.util.List;

public class GMPageResult<T> extends GMResult<List<T>> {
    /**
     * 分页时下一页的起始位置。
     */
    private int nextPos;

    public int getNextPos() {
        return nextPos;
    }

    public void setNextPos(int nextPos) {
        this.nextPos = nextPos;
    }
}
