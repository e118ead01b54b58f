/*
 * Drives swipe-to-dismiss for notification rows through ItemTouchHelper: rows can be swiped toward
 * either edge but cannot be dragged. A finished swipe passes the holder's adapter position to the
 * OnItemDismissListener. While a row is under touch, its background switches to the swiping
 * colour. clearView resets it to the normal colour.
 */
package com.jalnerel.mobilecare.slidemenu.notification.adapter;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnerel.mobilecare.R;

public class SwipeDismissCallback extends ItemTouchHelper.Callback {

    private OnItemDismissListener listener;

    public SwipeDismissCallback(OnItemDismissListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Drag flags are 0, so only horizontal swipes, in both directions, are allowed.
        int swipeFlags = ItemTouchHelper.Callback.makeMovementFlags(
                0, ItemTouchHelper.START | ItemTouchHelper.END);
        return swipeFlags;
    }


    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Reordering is never performed.
        return false;
    }


    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {

        // Any non-idle state highlights the row, and only NotificationViewHolder rows are
        // recoloured.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE ) {
            if (viewHolder instanceof NotificationAdapter.NotificationViewHolder) {
                // 在该位置处高亮显示
                NotificationAdapter.NotificationViewHolder itemViewHolder = (NotificationAdapter.NotificationViewHolder) viewHolder;
                itemViewHolder.getRootView().setBackgroundResource(R.color.notification_item_swiping);
            }
        }

        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // A position of NO_POSITION is possible here; removeItem ignores out-of-range values.
        listener.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Casts unconditionally, so every holder in the attached RecyclerView must be a
        // NotificationViewHolder.
        NotificationAdapter.NotificationViewHolder itemViewHolder = (NotificationAdapter.NotificationViewHolder) viewHolder;
        itemViewHolder.getRootView().setBackgroundResource(R.color.notification_item_normal);
        super.clearView(recyclerView, viewHolder);
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

}
