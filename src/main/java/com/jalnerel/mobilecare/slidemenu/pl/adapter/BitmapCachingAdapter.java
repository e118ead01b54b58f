/*
 * Extends the selectable adapter with two memory controls: a scroll listener installed on the
 * given recycler view and a BatchAsyncTask sized by cacheSize. When scrolling comes to rest, the
 * listener reads the first and last visible positions and hands every item lying far enough
 * outside them to the subclass's recycleItem, then asks the runtime to collect garbage. Positions
 * passed to releaseBitmap go to the batch task, whose processing calls loadBitmap and whose
 * per-item completion calls onBitmapEvicted. release stops the task, detaches the listener and
 * clears the view reference.
 */
package com.jalnerel.mobilecare.slidemenu.pl.adapter;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnerel.mobilecare.framework.customview.recyclerview.BaseRecyclerAdapter;
import com.jalnerel.mobilecare.framework.customview.recyclerview.FreeRockRecyclerView;
import com.jalnerel.mobilecare.framework.customview.recyclerview.SelectableAdapter;
import com.jalnerel.mobilecare.framework.helper.BatchAsyncTask;
import com.jalnerel.mobilecare.framework.util.LogUtils;

/**
 * Adapter with a bitmap cache that recycles the items lying far outside the
 * visible range once scrolling stops.
 */
public abstract class BitmapCachingAdapter<E, RVH extends BaseRecyclerAdapter.BaseViewHolder> extends
        SelectableAdapter<E, RVH> {

    /**
     * Items within this many positions of the visible range are left alone; with first visible
     * position 20, positions 0 to 4 are recycled and 5 to 19 kept.
     */
    private final int keepRange = 15;
    /**
     * Passed as the only constructor argument of the batch task built in the constructor.
     */
    private final int cacheSize = 30;

    private FreeRockRecyclerView recyclerView;

    private BatchAsyncTask<Integer, Bitmap> bitmapCache;

    /**
     * Acts only on SCROLL_STATE_IDLE, so recycling runs once per stop rather than on every
     * scrolled frame.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                // Bookkeep visible views.
                RecyclerView.LayoutManager layoutManager = recyclerView
                        .getLayoutManager();
                if (layoutManager != null) {
                    int firstPosition = -1;
                    int lastPosition = -1;

                    // Both branches read adapter positions; a layout manager of any other type
                    // leaves both at -1, which recycleOutOfRange treats as nothing to recycle.
                    if (layoutManager instanceof GridLayoutManager) {
                        GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
                        firstPosition = gridLayoutManager.findFirstVisibleItemPosition();
                        lastPosition = gridLayoutManager.findLastVisibleItemPosition();
                    } else if (layoutManager instanceof LinearLayoutManager) {
                        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                        firstPosition = linearLayoutManager.findFirstVisibleItemPosition();
                        lastPosition = linearLayoutManager.findLastVisibleItemPosition();
                    }
                    recycleOutOfRange(firstPosition, lastPosition);
                }
            }
        }
    };

    public BitmapCachingAdapter(Context context, FreeRockRecyclerView recyclerView) {
        super(context);
        this.recyclerView = recyclerView;
        this.recyclerView.setOnScrollListener(scrollListener);
        // The task's process hook produces a bitmap for a position through loadBitmap, and its
        // onItemDone hook forwards the position and bitmap to onBitmapEvicted.
        this.bitmapCache = new BatchAsyncTask<Integer, Bitmap>(cacheSize) {

            @Override
            public Bitmap process(Integer position) {
                return loadBitmap(position);
            }

            @Override
            public void onItemDone(Integer in, Bitmap out) {
                onBitmapEvicted(in, out);
            }
        };
    }

    /**
     * Walks the two tails of the list: with keepRange 15, first 20, last 40 and 100 items, it
     * recycles positions 0 to 4 and 55 to 99, leaving 5 to 54 untouched.
     */
    private void recycleOutOfRange(int first, int last) {
        // recycle the out-of-screen items.
        LogUtils.logInfo("pl->recycleData: firstPosition:" + first + ",lastPosition:" + last);

        if (first > keepRange) {
            for (int i = 0; i < first - keepRange; i++) {
                recycleItem(getItem(i));
            }
        }

        // Skipped when last is 0 or -1, and when too few items follow it, as with last 90 of 100
        // items, where 105 is not below 100.
        if (last > 0) {
            int allCount = getItemCount();
            if (last + keepRange < allCount) {
                for (int j = last + keepRange; j < allCount; j++) {
                    recycleItem(getItem(j));
                }
            }
        }

        // Requested after every idle stop, even when nothing was recycled.
        Runtime.getRuntime().gc();
    }


    /**
     * Hands the position {@code position} to the bitmap cache.
     */
    public void releaseBitmap(int position) {
        bitmapCache.enqueue(position);
    }

    /**
     * Stops the batch task, then unregisters the scroll listener and drops the listener and view
     * references held by the adapter.
     */
    public void release() {
        bitmapCache.stop();
        recyclerView.setOnScrollListener(null);
        scrollListener = null;
        recyclerView = null;
    }

    /**
     * Called by the batch task to produce the bitmap for an adapter position.
     */
    protected abstract Bitmap loadBitmap(int position);

    /**
     * Receives each item outside the kept range on every idle stop, so the same item can be passed
     * again on later stops.
     */
    protected abstract void recycleItem(E item);

    /**
     * Receives each position and bitmap that the batch task reports as done.
     */
    protected abstract void onBitmapEvicted(int position, Bitmap bitmap);

}
