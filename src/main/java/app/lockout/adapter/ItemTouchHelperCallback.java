/*
 * Bridges RecyclerView's ItemTouchHelper to an ItemTouchHelperAdapter. The helper asks
 * getMovementFlags which gestures a row allows, calls onMove for each step of a drag, and calls
 * onSelectedChanged when a row is picked up or dropped. Each call is passed to the adapter with
 * positions read from the view holders.
 */
package app.lockout.adapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Drives an ItemTouchHelperAdapter: a long press drags a row up or down, and the drag's start and
 * end are reported to the adapter.
 */
public class ItemTouchHelperCallback extends ItemTouchHelper.Callback {

    private final ItemTouchHelperAdapter adapter;

    public ItemTouchHelperCallback(ItemTouchHelperAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // Swipe flags are 0, so the helper offers no swipe and only up and down drags reach the
        // adapter.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder source, @NonNull RecyclerView.ViewHolder target) {
        // Returning true tells the helper that the move was made, so the adapter reorders its list
        // and notifies in onItemMove.
        adapter.onItemMove(source.getBindingAdapterPosition(), target.getBindingAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        adapter.onItemDismiss(viewHolder.getBindingAdapterPosition());
    }

    @Override
    public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
        // Super runs first to keep the helper's own selection handling. The adapter then gets the
        // raw actionState, including IDLE with a null holder when the drag ends.
        super.onSelectedChanged(viewHolder, actionState);
        adapter.onDragStateChanged(actionState);
    }
}
