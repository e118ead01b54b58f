/*
 * Keeps a list of items for a RecyclerView and pairs every list change with the matching notify
 * call. Inserts, removals and ranges are reported individually, while setItems, clear and sort
 * refresh everything. Subclasses supply view holders and binding through createViewHolder and
 * bindItem, which the final onCreateViewHolder and onBindViewHolder call. Clicks travel two ways:
 * each bound item view reports to the package-level listener set with setItemClickListener, and
 * child views registered through findClickableView report to the overridable onItemClick hook.
 */
package com.jalnerel.mobilecare.framework.customview.recyclerview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class BaseRecyclerAdapter<E, RVH extends BaseRecyclerAdapter.BaseViewHolder> extends RecyclerView.Adapter<RVH> implements ItemCollection<E> {
    private Context context;
    private OnItemClickListener itemClickListener;
    protected final List<E> items;
    protected LayoutInflater inflater;

    public abstract static class BaseViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Set only by the two-argument constructor; with the one-argument constructor, onClick
         * does nothing.
         */
        protected BaseRecyclerAdapter<?, ?> owner;

        public BaseViewHolder(View itemView) {
            super(itemView);
        }

        public BaseViewHolder(View itemView, BaseRecyclerAdapter<?, ?> adapter) {
            super(itemView);
            this.owner = adapter;
        }

        /**
         * The cast is unchecked, so a wrong T fails with ClassCastException where the caller
         * assigns the result.
         */
        protected <T extends View> T findView(View view, int id) {
            return (T) view.findViewById(id);
        }

        // Looks up the view and registers this holder as its click listener.
        protected <T extends View> T findClickableView(View view, int id) {
            T t = (T) view.findViewById(id);
            t.setOnClickListener(this);
            return t;
        }

        @Override
        public void onClick(View view) {
            // Reports the holder's current adapter position, which is RecyclerView.NO_POSITION
            // (-1) if the holder is no longer bound.
            if (this.owner != null) {
                this.owner.onItemClick(view, getAdapterPosition());
            }
        }
    }

    interface OnItemClickListener {
        void onItemClick(View view, int position, long id);
    }

    public abstract void bindItem(RVH rvh, int position, E item);

    public abstract RVH createViewHolder(ViewGroup parent, int viewType, LayoutInflater layoutInflater);

    public BaseRecyclerAdapter(Context context) {
        this(context, new ArrayList());
    }

    public BaseRecyclerAdapter(Context context, E[] items) {
        this(context, Arrays.asList(items));
    }

    /**
     * The given list is copied. A fixed-size list from Arrays.asList, or later changes to the
     * caller's list, therefore do not affect the adapter. A null or empty list gives an empty
     * adapter.
     */
    public BaseRecyclerAdapter(Context context, List<E> list) {
        this.items = new ArrayList<>();
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        if (!isNullOrEmpty(list)) {
            this.items.addAll(list);
        }
    }

    protected boolean isNullOrEmpty(Collection<?> list) {
        return list == null || list.isEmpty();
    }

    public <T extends View> T findViewById(View v, int id) {
        return (T) v.findViewById(id);
    }

    @Override
    public List<E> getItems() {
        // Returns the internal list itself; changes made through it do not call notifyDataSetChanged().
        return this.items;
    }

    @Override
    public void setItems(List<E> list) {
        this.items.clear();
        if (!isNullOrEmpty(list)) {
            this.items.addAll(list);
        }
        notifyDataSetChanged();
    }

    @Override
    public int indexOf(E item) {
        return this.items.indexOf(item);
    }

    @Override
    public void add(E item) {
        // Appends at getItemCount(), the current size.
        insert(item, getItemCount());
    }

    @Override
    public E getItem(int location) {
        // Out-of-range positions return null instead of throwing.
        if (location >= 0 && location < this.items.size()) {
            return this.items.get(location);
        }
        return null;
    }

    @Override
    public void clear() {
        this.items.clear();
        notifyDataSetChanged();
    }

    public Context getContext() {
        return this.context;
    }

    final OnItemClickListener getListener() {
        return this.itemClickListener;
    }

    @Override
    public void sort(Comparator<? super E> comparator) {
        Collections.sort(this.items, comparator);
        notifyDataSetChanged();
    }

    /**
     * An item not in the list gives indexOf -1, which removeItem rejects, so both null and missing
     * items return false. Only the first equal element is removed.
     */
    @Override
    public boolean remove(E item) {
        if (item != null) {
            return removeItem(this.items.indexOf(item));
        }
        return false;
    }

    /**
     * A negative size does nothing, and size 1 goes through removeItem, which does not clamp.
     * Otherwise checkPosition clamps the start and the end is cut at the last index. Example: with
     * 5 items, removeRange(3, 10) gives index 3, last 4 and removed 2. Index 4 and then index 3
     * are removed, back to front so lower indices stay valid, followed by
     * notifyItemRangeRemoved(3, 2).
     */
    @Override
    public void removeRange(int location, int size) {
        if (size >= 0) {
            if (size == 1) {
                removeItem(location);
                return;
            }
            int index = checkPosition(location);
            int last = getItemCount() - 1;
            int end = index + size;
            if (end - 1 <= last) {
                last = end - 1;
            }
            int removed = last - index + 1;
            while (last >= index) {
                this.items.remove(last);
                last--;
            }
            notifyItemRangeRemoved(index, removed);
        }
    }

    /**
     * The count is size minus start, so a start past the end gives a negative count and nothing is
     * removed.
     */
    @Override
    public void removeFrom(int startPosition) {
        removeRange(startPosition, getItemCount() - startPosition);
    }

    /**
     * Negative positions return false. Positions at or past getItemCount() reach ArrayList.remove,
     * which throws IndexOutOfBoundsException.
     */
    @Override
    public boolean removeItem(int location) {
        if (location >= 0) {
            this.items.remove(location);
            notifyItemRemoved(location);
            return true;
        }
        return false;
    }

    /**
     * The position is checked before the null test, so an out-of-range position throws even for a
     * null item. An in-range null item is ignored without any notification.
     */
    @Override
    public void insert(E item, int location) {
        int index = checkPosition(location);
        if (item != null) {
            this.items.add(index, item);
            notifyItemInserted(index);
        }
    }

    /**
     * A single-element list goes through insert, so a lone null is skipped. Longer lists are added
     * as given, nulls included, with one range notification.
     */
    @Override
    public void insertAll(List<E> list, int location) {
        if (!isNullOrEmpty(list)) {
            int size = list.size();
            if (size == 1) {
                insert(list.get(0), location);
                return;
            }
            int index = checkPosition(location);
            this.items.addAll(index, list);
            notifyItemRangeInserted(index, size);
        }
    }

    @Override
    public void addAll(List<E> list) {
        insertAll(list, getItemCount());
    }

    /**
     * getItemCount() itself is allowed and means append. Larger values throw
     * ArrayIndexOutOfBoundsException and negative values become 0. With 3 items: 3 stays 3, -2
     * becomes 0, and 4 throws.
     */
    private int checkPosition(int wantedLocation) {
        if (wantedLocation > getItemCount()) {
            throw new ArrayIndexOutOfBoundsException();
        }
        if (wantedLocation < 0) {
            return 0;
        }
        return wantedLocation;
    }

    @Override
    public final RVH onCreateViewHolder(ViewGroup parent, int viewType) {
        return createViewHolder(parent, viewType, this.inflater);
    }

    @Override
    public final void onBindViewHolder(final RVH holder, int position) {
        // pos is read from the holder when clicked, not captured from position at bind time. The
        // id passed on is getItemId(pos), which equals the position.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so a listener set after binding is still
                // used.
                if (listenerOf(BaseRecyclerAdapter.this) != null) {
                    int pos = holder.getAdapterPosition();
                    listenerOf(BaseRecyclerAdapter.this).onItemClick(v, pos, BaseRecyclerAdapter.this.getItemId(pos));
                }
            }
        });
        bindItem(holder, position, getItem(position));
    }

    static OnItemClickListener listenerOf(BaseRecyclerAdapter adapter) {
        return adapter.itemClickListener;
    }

    /**
     * Package-private; FreeRockRecyclerView calls it from setAdapter.
     */
    void setItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * An empty hook reached from BaseViewHolder.onClick, separate from the item-view listener.
     */
    public void onItemClick(View view, int position) {
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * Ids equal positions, so an item's id changes when items before it are inserted or removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    public long getItemIdAt(int position) {
        return getItemId(position);
    }

    public int getDataCount() {
        return getItemCount();
    }

    public void addItem(E item) {
        add(item);
    }

    public void refreshItem(int position) {
        notifyItemChanged(position);
    }

    public void notifyDataChanged() {
        notifyDataSetChanged();
    }
}
