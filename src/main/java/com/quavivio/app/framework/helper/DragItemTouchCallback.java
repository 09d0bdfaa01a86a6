/*
 * Configures an ItemTouchHelper so rows can only be dragged vertically and forwards each move to
 * the adapter, which reorders its rows.
 */
package com.quavivio.app.framework.helper;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Lets the user drag the rows of a list up and down to order them (no swiping). The list's
 * adapter moves its rows when it implements {@link ItemMoveListener}.
 */
public abstract class DragItemTouchCallback extends ItemTouchHelper.Callback {

    /** An adapter whose rows can be moved. */
    public interface ItemMoveListener {
        void onItemMove(int from, int to);
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Drag flags up and down, swipe flags 0, so onSwiped is never called and needs no body.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
        // An adapter that cannot move rows refuses the move, so the dragged row stays put.
        if (!(recyclerView.getAdapter() instanceof ItemMoveListener)) {
            return false;
        }
        ((ItemMoveListener) recyclerView.getAdapter()).onItemMove(from.getAdapterPosition(), to.getAdapterPosition());
        // true tells the helper the move happened, so dragging goes on from the new position.
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }
}
