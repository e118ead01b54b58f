/*
 * Binds a list to a grid and loads its data off the main thread. loadAsync hides the grid and
 * calls onLoadStart, then a new thread runs loadData and starts an ItemLoader thread that asks
 * getItemAt for each index, posting onItemLoaded for each non-null item. Right after starting that
 * thread, the first thread posts showGrid, which shows the grid, refreshes the adapter and calls
 * onLoadEnd, so onLoadEnd can arrive before some onItemLoaded calls. Posted callbacks check
 * destroyed first, so none runs after destroy, and loading blocks a second loadAsync until
 * showGrid runs.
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
import android.widget.GridView;

import java.util.List;

/**
 * 异步 加载 Grid 视图数据
 *
 */
public class AsyncGridLoader {

    /**
     * Set in showProgress and cleared in showGrid; while it is true, loadAsync returns at once.
     */
    protected boolean loading = false;
    protected AbsListView gridView;
    protected List<?> items;
    protected ItemLoader loader;
    protected BaseAdapter adapter;
    protected LayoutInflater inflater;
    protected int layoutResId;
    protected GridCallbacks listener;
    protected boolean destroyed = false; // do not postpone listener calls if it destroyed.

    /**
     * 构造函数
     * @param context
     * @param gridView
     * @param items
     * @param layoutResId
     * @param listener
     */
    public AsyncGridLoader(Context context, GridView gridView, List<?> items, int layoutResId,
            GridCallbacks listener) {
        // A null adapter makes the other constructor build a GridAdapter.
        this(context, gridView, items, layoutResId, listener, null);
    }

    public AsyncGridLoader(Context context, GridView gridView, List<?> items, int layoutResId,
            GridCallbacks listener, BaseAdapter gridAdapter) {
        this.gridView = gridView;
        this.items = items;
        this.layoutResId = layoutResId;
        this.listener = listener;
        destroyed = false;
        inflater = LayoutInflater.from(context);
        loader = new ItemLoader();
        // With a caller-supplied adapter, this class never calls onViewCreated or bindView itself.
        if (gridAdapter == null) {
            adapter = new GridAdapter();
        } else {
            adapter = gridAdapter;
        }
        gridView.setAdapter(adapter);
        // onItemClickListener is a field initializer, so it is already set before the constructor
        // body runs.
        gridView.setOnItemClickListener(onItemClickListener);
    }

    AdapterView.OnItemClickListener onItemClickListener =
            new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    listener.onGridItemClick(parent, view, position, id);
                }
            };

    /**
     * Handler(Callback) uses the looper of the thread running the constructor, so every post()
     * below runs there; posted runnables skip handleMessage, which returns false in every case.
     */
    protected Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            if (destroyed) {
                return false;
            }
            return false;
        }
    });

    private static void loadItemAt(AsyncGridLoader grid, final int index) {
        grid.loadItem(index);
    }

    private void loadItem(final int index) {

        // Indices at or past the current size are skipped, which covers a list that shrank after
        // LoadThread set its range.
        if (items.size() <= index) {
            return;
        }

        // 获取下标位置的列表项
        final Object item = listener.getItemAt(index);

        // A null from getItemAt means no onItemLoaded call for that index.
        if (item == null) {
            return;
        }

        // 在 Handler 所在线程中通知列表项已加载
        handler.post(new Runnable() {

            @Override
            public void run() {
                // destroy can run after the post but before the runnable, so the flag is checked
                // again here.
                if (destroyed) {
                    return;
                }
                listener.onItemLoaded(item);
            }
        });
    }

    private void showProgress() {
        loading = true;
        gridView.setVisibility(View.GONE);
        listener.onLoadStart();
    }

    private void showGrid() {
        gridView.setVisibility(View.VISIBLE);
        adapter.notifyDataSetChanged();
        listener.onLoadEnd();
        loading = false;
    }

    /**
     * 异步加载数据和读取
     * @param context
     */
    public synchronized void loadAsync(final Context context) {

        // If destroy runs before showGrid, the final post is skipped, loading stays true, and
        // later calls return here.
        if (loading) {
            return;
        }

        showProgress();
        new Thread() {

            @Override
            public void run() {

                // 加载数据
                listener.loadData(context.getApplicationContext());

                // 已被销毁，则结束
                if (destroyed) {
                    return;
                }

                // Passes the size as the last index; LoadThread clamps it, e.g. 5 items gives
                // min(4, 5) = 4, so indices 0 to 4 load.
                loader.startLoading(0, items.size());
                // Posted as soon as the item thread starts, not when it finishes.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (destroyed) {
                            return;
                        }
                        finishLoading(AsyncGridLoader.this);
                    }
                });
            }
        }.start();
    }

    private static void finishLoading(AsyncGridLoader grid) {
        grid.showGrid();
    }

    public void refresh() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Only stops the item loop and blocks posted callbacks; a loadData call already running still
     * finishes.
     */
    public void destroy() {
        destroyed = true;
        if (loader != null) {
            loader.stopLoading();
        }
    }

    public interface GridCallbacks {

        public Object getItemAt(int index);

        public void onItemLoaded(Object item);

        public void bindView(int pos, View view);

        public void loadData(Context context);

        public void onViewCreated(View view);

        public void onLoadStart();

        public void onLoadEnd();

        /**
         * the interface versioin of {@link AdapterView.OnItemClickListener OnItemClickLister}
         *
         * @param parent
         * @param view
         * @param position
         * @param id
         */
        void onGridItemClick(AdapterView<?> parent, View view, int position, long id);
    }

    /**
     * getView inflates a row only when convertView is null, calling onViewCreated once per new
     * row; bindView runs on every call, recycled rows included. getItemId returns 0 for every
     * position.
     */
    protected class GridAdapter extends BaseAdapter {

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
            View row = convertView;
            if (row == null) {
                row = inflater.inflate(layoutResId, null);
                listener.onViewCreated(row);
            }
            listener.bindView(position, row);
            return row;
        }

    }

    /**
     * 异步加载管理类
     *
     */
    class ItemLoader {

        private LoadThread thread;

        /**
         * start loading items
         *
         * @param firstVisibleItem
         * @param lastVisibleItem
         */
        synchronized void startLoading(int firstVisibleItem, int lastVisibleItem) {

            // Cancels any earlier thread so two loops never run over the items together.
            stopLoading();

            // 加载项大小为 0，则不需要加载
            if (items.size() == 0) {
                return;
            }

            // 新建启动加载线程
            thread = new LoadThread(firstVisibleItem, lastVisibleItem);
            thread.start();
        }

        /**
         * 线程取消标志位设置方法，让 startLoading 中创建的线程执行提前返回
         */
        void stopLoading() {
            if (thread != null) {
                // 标志位，在 LoadThread 线程中进行判断执行
                thread.cancel();
            }
        }

        /**
         * 异步加载线程
         * @see AsyncGridLoader#loadAsync(Context)
         */
        class LoadThread extends Thread {

            private int start, end;
            private boolean cancelled;

            /**
             * 线程构造函数
             * @param start 开始加载位置
             * @param end 结束加载位置
             */
            LoadThread(int start, int end) {
                super();
                this.start = start;
                this.end = end;
                cancelled = false;
            }

            /**
             * 线程执行取消标志位
             */
            public void cancel() {
                cancelled = true;
            }

            @Override
            public void run() {

                // 最后一个需要加载的位置
                int itemsCount = Math.min(items.size() - 1, end);

                // An empty list gives -1 here, so the thread ends without loading.
                if (itemsCount < 0) {
                    return;
                }

                // 遍历加载 Item，取消后停止
                for (int i = start; i <= itemsCount && !cancelled; i++) {

                    // 加载条目
                    loadItemAt(AsyncGridLoader.this, i);
                }
            }
        }
    }
}
