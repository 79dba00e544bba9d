/*
 * Lets tree rows be dragged in any direction but never swiped, with drags started by code rather
 * than by long press. Over one drag it keeps the position where the drag started and the latest
 * target, passes each step to the adapter's onNodeMoved, and reports the drop through
 * onNodeDropped. Both positions return to -1 when the view is cleared, ready for the next drag.
 */
package com.soldebex.recyclertreeview;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Handles drag drop behaviour
 */
public class TreeDragCallback extends ItemTouchHelper.SimpleCallback {

    /**
     * -1 means no move has happened yet in the current drag; the first onMove sets it.
     */
    protected int fromPosition;
    /**
     * The latest target of the current drag, or -1 before any move.
     */
    protected int toPosition;

    private TreeAdapter adapter;

    public TreeDragCallback(TreeAdapter adapter) {
        super(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START | ItemTouchHelper.END, 0);

        this.adapter = adapter;

        fromPosition = -1;
        toPosition = -1;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // Long-press dragging is off, so something else must start each drag.
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // An idle state with a holder still attached is treated as a drop and reported using the
        // positions tracked so far.
        if (actionState == ItemTouchHelper.ACTION_STATE_IDLE && viewHolder != null) {
            adapter.onNodeDropped(viewHolder, fromPosition, toPosition);
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int fromPos, RecyclerView.ViewHolder target, int toPos, int x, int y) {
        super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Keep track of where the item was and where it ended up; the drag's first step sets
        // where it was.
        if (fromPosition == -1) {
            fromPosition = viewHolder.getAdapterPosition();
        }
        toPosition = target.getAdapterPosition();

        // The holder's current position is passed as this step's origin, while fromPosition keeps
        // the start of the whole drag. Example: a drag through rows 2→3, 3→4 and 4→5 leaves
        // fromPosition 2 and toPosition 5.
        adapter.onNodeMoved(viewHolder, viewHolder.getAdapterPosition(), toPosition);
        return true;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Drag is allowed in all four directions and swiping in none, matching the flags given to
        // the constructor.
        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START | ItemTouchHelper.END;
        final int swipeFlags = 0;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // Restores full opacity after the drag.
        viewHolder.itemView.setAlpha(1.0f);

        // A drop is reported only if at least one move happened; a drag released in place reports
        // nothing.
        if (fromPosition != -1 && toPosition != -1) {
            adapter.onNodeDropped(viewHolder, fromPosition, toPosition);
        }
        toPosition = -1;
        fromPosition = -1;
    }

}
