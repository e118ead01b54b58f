/*
 * Loads a list and extra data for each item off the UI thread through a ListCallback and shows
 * them in a ListView. loadData sets loading, hides the list and calls onLoadStart. A worker thread
 * then runs loadItems and starts ItemLoader over every index. onLoadComplete is posted to the UI
 * thread to show the list, refresh the adapter and clear loading. ItemLoader's own thread calls
 * loadItem for each index and posts each non-null result to onItemLoaded, so those calls can
 * arrive after onLoadFinish. cancel sets a flag that every posted step checks, and it stops the
 * loader thread.
 */
package com.jalnerel.mobilecare.framework.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.List;

public class AsyncListHelper{
    protected AbsListView listView;

    protected List<?> items;
    protected int itemLayoutId;
    protected LayoutInflater inflater;
    protected ListCallback callback;
    protected BaseAdapter adapter;
    private final int flags = 0;
    /**
     * Set by onLoadStart and cleared by onLoadComplete. While it is true, loadData ignores further
     * calls.
     */
    protected boolean loading = false;
    /**
     * Checked before each UI-thread post runs, so after cancel no posted step calls back into the
     * callback.
     */
    protected boolean cancelled = false;
    protected Handler uiHandler;
    protected ItemLoader loader;

    public static interface ListCallback {
        public Object loadItem(int idx);

        public void onLoadStart();

        public void loadItems();

        public void onViewCreated(View itemView);

        public void bindView(int idx, View view);

        public void onItemLoaded(Object item);

        public void onLoadFinish();

        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id);

    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            callback.onItemClick(parent, view, position, id);
        }
    };

    /**
     * Delegates with a null adapter, which selects DefaultListAdapter.
     */
    public AsyncListHelper(Context context, ListView listView, List<?> items,
                           int itemLayoutId, ListCallback callback) {
        this(context, listView, items, itemLayoutId, callback, null);
    }

    /**
     * Must be constructed on a thread with a Looper, normally the UI thread, because uiHandler and
     * refreshHandler bind to it and the posted steps run there. Whichever adapter is used is set
     * on listView together with the click forwarder.
     */
    public AsyncListHelper(Context context, ListView listView, List<?> items,
                           int itemLayoutId, ListCallback callback, BaseAdapter adapter) {
        // The callback declines every message. The helper only posts Runnables, and those bypass
        // this callback.
        uiHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (cancelled)
                    return false;
                return false;
            }

        });
        this.listView = listView;
        this.items = items;
        this.itemLayoutId = itemLayoutId;
        this.callback = callback;
        this.cancelled = false;
        inflater = LayoutInflater.from(context);
        loader = new ItemLoader();
        if (adapter == null)
            this.adapter = new DefaultListAdapter();
        else
            this.adapter = adapter;
        listView.setAdapter(this.adapter);
        listView.setOnItemClickListener(itemClickListener);
    }

    class ItemLoader {
        private LoadingThread loadingThread;

        /**
         * Any running load is cancelled first, so an older thread stops after its current item. An
         * empty list starts no thread.
         */
        public synchronized void startLoading(int startIdx, int endIdx) {
            cancel();
            if (items.size() == 0)
                return;
            loadingThread = new LoadingThread(startIdx, endIdx);
            loadingThread.start();
        }

        public void cancel() {
            if (null != loadingThread)
                loadingThread.cancel();
        }

        class LoadingThread extends Thread {
            private int startIndex;
            private int endIndex;
            private boolean cancelled;

            public LoadingThread(int startIndex, int endIndex) {
                this.startIndex = startIndex;
                this.endIndex = endIndex;
                this.cancelled = false;
            }

            public void cancel() {
                cancelled = true;
            }

            @Override
            public void run() {
                // endIndex may exceed the list. With 5 items and endIndex 5, end is 4 and indices
                // 0..4 load. An empty list gives -1 and the thread returns.
                int end = Math.min(items.size() - 1, endIndex);
                if (end < 0)
                    return;
                int idx = startIndex;
                while (idx <= end && !cancelled) {
                    loadItemAsync(idx++);
                }
            }

        }

    }

    /**
     * Runs on the loader thread, so the slow loadItem work happens there and only its result is
     * posted. An out-of-range index or a null result posts nothing.
     */
    protected void loadItemAsync(final int position) {
        if (items.size() <= position)
            return;
        Object obj = callback.loadItem(position);
        if (obj == null)
            return;
        final Object _item = obj;
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (cancelled)
                    return;
                callback.onItemLoaded(_item);
            }
        });
    }

    public synchronized void loadData() {
        if (loading)
            return;
        onLoadStart();
        new Thread() {
            @Override
            public void run() {
                callback.loadItems();
                if (cancelled)
                    return;
                // Passing items.size() as the end index works because LoadingThread clamps it to
                // the last index.
                loader.startLoading(0, items.size());
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (cancelled)
                            return;
                        onLoadComplete();
                    }
                });
            }
        }.start();
    }

    protected void onLoadComplete() {
        listView.setVisibility(View.VISIBLE);
        adapter.notifyDataSetChanged();
        callback.onLoadFinish();
        loading = false;
    }

    protected void onLoadStart() {
        loading = true;
        listView.setVisibility(View.GONE);
        callback.onLoadStart();
    }

    /**
     * Inflates itemLayoutId only when no recycled view is given, so onViewCreated runs once per
     * new row view while bindView runs on every getView. Item ids are always 0.
     */
    protected class DefaultListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = convertView;
            if (itemView == null) {
                itemView = inflater.inflate(itemLayoutId, null);
                callback.onViewCreated(itemView);
            }
            callback.bindView(position, itemView);
            return itemView;
        }
    }

    public void notifyDataChanged() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Stops future UI callbacks and the loader thread. A loadItems call already in progress still
     * runs to its end.
     */
    public void cancel() {
        cancelled = true;
        if (loader != null)
            loader.cancel();
    }

    /**
     * A message with what 0 refreshes the adapter, and other codes are ignored.
     */
    Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                notifyDataChanged();
            }
        }
    };
}
