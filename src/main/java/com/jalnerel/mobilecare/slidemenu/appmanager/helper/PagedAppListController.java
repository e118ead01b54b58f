/*
 * Shows sectioned lists of apps in one paged list view, treating all the sections as one flat run
 * of positions. The adapter maps each flat position onto a section and an index, and hands item
 * binding, headers, check state and section lookups to the ListEventListener. startLoading runs
 * DataLoaderThread, which only gives the listener this controller's handler. The listener then
 * posts messages that the handler turns into the ready state, enabling the list and refreshing the
 * adapter. release cancels loading and drops the view, adapter and listener, after which late
 * messages are ignored.
 */
package com.jalnerel.mobilecare.slidemenu.appmanager.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import appmodel.AppItem;

import com.jalnerel.mobilecare.framework.customview.FreeRockMorePagesListView;
import com.jalnerel.mobilecare.framework.customview.LoadMoreSectionAdapter;
import com.jalnerel.mobilecare.framework.util.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PagedAppListController {

    /**
     * Outer list in display order; the adapter reads it live, so changes show on the next refresh.
     */
    protected ArrayList<List<AppItem>> sections;
    private FreeRockMorePagesListView listView;
    private DataLoaderThread loaderThread;
    protected PagedAppAdapter adapter;
    private LayoutInflater inflater;
    private Context context;
    /**
     * Guards startLoading; it is set when loading starts and cleared only by cancel.
     */
    private boolean loading;
    private int itemLayoutId;
    /**
     * Becomes true on the first update-all or finished message.
     */
    private boolean ready;
    private ListEventListener listener;
    /**
     * Codes the listener posts to handler as msg.what.
     */
    private final int MSG_UPDATE_ALL = 3;
    private final int MSG_FINISHED = 4;
    private final int MSG_PROGRESS = 5;
    private final int MSG_ITEM_UPDATED = 6;

    public interface ListEventListener {
        void onAppItemClick(AdapterView<?> parent, View view,
                          int position, long id);

        String[] getSections();

        void bindItemView(View itemView, AppItem app);

        void onDataReady();

        void onPageReady();

        void onItemChecked(View itemView, int position, boolean checked);

        void onHeaderBound(View itemView, int section);

        int getSectionForPosition(int position);

        void onItemUpdated(AppItem appItem);

        void onSectionsReady();

        void onLoadStarted();

        void onLoadFinished();

        void attachHandler(Handler handler);

    }

    /**
     * The list stays disabled until the first MSG_UPDATE_ALL arrives, so taps can't reach items
     * before the data is ready. Item clicks go straight to the listener.
     */
    public PagedAppListController(Context context,
                                  ArrayList<List<AppItem>> sections, int itemLayoutId, int iconId,
                                  FreeRockMorePagesListView listView, ListEventListener listener) {
        this.context = context;
        this.sections = sections;
        this.itemLayoutId = itemLayoutId;
        this.listView = listView;
        this.listener = listener;
        inflater = LayoutInflater.from(context);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View item,
                                    int position, long id) {

                PagedAppListController.this.listener.onAppItemClick(adapter, item,
                        position, id);

            }

        });
        listView.setEnabled(false);
        adapter = new PagedAppAdapter();
        listView.setAdapter(adapter);

    }

    /**
     * cancel has to run before listener is nulled, because it calls onLoadFinished. Once listView,
     * adapter and listener are null, handler ignores any message still on its way.
     */
    public void release() {
        if (loaderThread != null) {
            loaderThread.cancel();
            loaderThread = null;
        }
        listView = null;
        inflater = null;
        adapter = null;
        listener = null;
    }

    public boolean isReady() {
        return ready;
    }

    public void refresh() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Does nothing while a load is active. Each call makes a new cached thread pool to run the
     * loader.
     */
    public void startLoading() {
        if (loading) {
            return;
        }
        LogUtils.logInfo("loading");
        loading = true;
        listener.onLoadStarted();
        loaderThread = new DataLoaderThread();
        ExecutorService exec = Executors.newCachedThreadPool();
        exec.execute(loaderThread);
    }

    class PagedAppAdapter extends LoadMoreSectionAdapter {

        @Override
        protected void bindView(View itemView, int position,
                                boolean toBeBound) {

            // Passes the listener the check state of the row at position.
            listener.onItemChecked(itemView, position, toBeBound);
        }

        @Override
        protected void loadMore(int maxNum) {

        }

        @Override
        public void updateItemView(View header, int itemPosition,
                                   int sectionIndex) {
            listener.onHeaderBound(header, itemPosition);
        }

        @Override
        public View createItemView(int position, View convertView,
                                   ViewGroup parent) {
            // Inflates only when no recycled row is offered, then lets the listener fill the row.
            if (convertView == null) {
                convertView = inflater.inflate(itemLayoutId, null);
            }
            AppItem item = getItem(position);

            listener.bindItemView(convertView, item);
            return convertView;
        }

        /**
         * Walks the sections, keeping a running offset of the items before each one. With sections
         * of 3 and 5 items, position 4 skips the first section (offset becomes 3) and returns
         * index 1 of the second. A position at or past 8 returns null.
         */
        @Override
        public AppItem getItem(int position) {
            int offset = 0;
            for (int i = 0; i < sections.size(); i++) {
                if (position >= offset
                        && position < offset + sections.get(i).size()) {
                    return sections.get(i).get(position - offset);
                } else {
                    offset += sections.get(i).size();
                    continue;
                }
            }
            return null;
        }

        @Override
        public int getCount() {
            // Sum of all section sizes, recomputed on each call.
            int count = 0;
            for (int i = 0; i < sections.size(); i++) {
                count += sections.get(i).size();
            }
            return count;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getSectionForPosition(int position) {
            return listener.getSectionForPosition(position);

        }

        @Override
        public int getPositionForSection(int section) {
            // Clamps section into range, then returns the flat position of its first item. With
            // sections of 3 and 5 items, section 1 gives 3, and section 7 is clamped to 1 and also
            // gives 3. With no sections the clamp leaves -1, no section matches and 0 is returned.
            if (section < 0) {
                section = 0;
            }
            if (section >= sections.size()) {
                section = sections.size() - 1;
            }
            int pos = 0;
            for (int i = 0; i < sections.size(); i++) {
                if (section == i) {
                    return pos;
                } else {
                    pos += sections.get(i).size();
                    continue;
                }
            }
            return pos;
        }

        @Override
        public String[] getSections() {
            return listener.getSections();
        }

    }

    /**
     * Created with the controller, so it delivers on the looper of the thread that built it; the
     * listener posts here to reach that thread. Each case returns false.
     */
    private final Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            if (listener == null) {
                return false;
            }
            if (adapter == null) {
                return false;
            }
            if (listView == null) {
                return false;
            }
            switch (msg.what) {

                // Full refresh: marks ready, enables taps and redraws every row.
                case MSG_UPDATE_ALL:
                    ready = true;
                    listView.setEnabled(true);

                    listener.onSectionsReady();
                    listener.onDataReady();
                    adapter.notifyDataSetChanged();
                    break;
                // Marks ready and reports a finished page without redrawing the list.
                case MSG_FINISHED:
                    ready = true;
                    listener.onSectionsReady();
                    listener.onPageReady();
                    break;
                // msg.obj carries the changed AppItem and may be null; the list is redrawn either
                // way.
                case MSG_ITEM_UPDATED:
                    AppItem appItem = (AppItem) msg.obj;
                    if (appItem != null && listener != null) {
                        listener.onItemUpdated(appItem);
                    }
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    break;
            }
            return false;
        }
    });

    /**
     * Does no loading itself: it gives the listener the handler, and the listener does the work
     * and posts the results.
     */
    class DataLoaderThread extends Thread {
        /**
         * Checked only at the start of run, so a cancel after that point only resets loading and
         * calls onLoadFinished.
         */
        private boolean cancelled = false;

        private void loadData() {
            listener.attachHandler(handler);
        }

        private void cancel() {
            cancelled = true;
            loading = false;
            listener.onLoadFinished();
        }

        @Override
        public void run() {
            if (cancelled) {
                return;
            }
            loadData();

        }
    }
}
