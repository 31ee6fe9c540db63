package app.lockout.adapter;

/**
 * What an adapter does when ItemTouchHelperCallback drags or swipes its rows.
 */
public interface ItemTouchHelperAdapter {

    void onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);

    /**
     * @param actionState ItemTouchHelper.ACTION_STATE_IDLE (0) when a drag ends, ACTION_STATE_DRAG (2) when one starts.
     */
    void onDragStateChanged(int actionState);
}
