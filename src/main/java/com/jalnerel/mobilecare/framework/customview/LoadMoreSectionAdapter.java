/*
 * Base list adapter for sectioned data that requests the next page when the last row is rendered.
 * getView has the subclass build the row, calls loadMore with the page after currentPage unless
 * paused, and then binds the row, flagging it as head when it is the first position of its
 * section. currentPage moves forward only through nextPage and back to startPage through
 * resetPage; pause and resume switch loading off and on and notify the StateListener. As a scroll
 * listener it passes the first visible item to a FreeRockMorePagesListView.
 */
package com.jalnerel.mobilecare.framework.customview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

/**
 * 支持分页加载的Section Adapter
 */
public abstract class LoadMoreSectionAdapter extends BaseAdapter implements
        SectionIndexer, AbsListView.OnScrollListener {

    public static final String TAG = "t";
    public static final int ITEM_TYPE_NONE = 0;
    public static final int ITEM_TYPE_NORMAL = 1;
    public static final int ITEM_TYPE_FOOTER = 2;

    StateListener listener;
    int currentPage = 1;
    int startPage = 1;
    boolean paused = false;

    /**
     * Marks the row just before the next section's first position as a footer; example: sections
     * starting at 0 and 5 make position 4 a footer. If getPositionForSection returns -1 for the
     * section after the last, no row of the last section is a footer.
     */
    public int getItemType(int position) {

        if (position < 0 || getCount() == 0)
            return ITEM_TYPE_NONE;

        int section = getSectionForPosition(position);
        int NextItemPosition = getPositionForSection(section + 1);

        // section的最后一项,返回Footer类型
        if (NextItemPosition != -1 && position == NextItemPosition - 1) {
            return ITEM_TYPE_FOOTER;
        }

        // 其他类型
        return ITEM_TYPE_NORMAL;
    }

    /**
     * 由子类实现,返回指定位置的列表项
     */
    public abstract View createItemView(int position, View recycleView, ViewGroup parent);

    /**
     * 由子类实现,绑定View与相应的数据
     */
    protected abstract void bindView(View view, int position, boolean isHead);

    /**
     * 由子类实现,加载指定页
     */
    protected abstract void loadMore(int page);

    @Override
    public abstract int getPositionForSection(int section);

    @Override
    public abstract int getSectionForPosition(int position);

    @Override
    public abstract Object[] getSections();

    public void nextPage() {
        currentPage++;
    }

    public void pause() {
        paused = true;
        if (listener != null) {
            listener.onPause();
        }
    }

    public void resume() {
        paused = false;
        if (listener != null) {
            listener.onResume();
        }
    }

    @Override
    public final View getView(int position, View recycleView, ViewGroup parent) {
        View view = createItemView(position, recycleView, parent);
        // currentPage is not changed here. Each render of the last row while not paused requests the
        // same page again until nextPage is called.
        if (position == getCount() - 1 && !paused) {
            loadMore(currentPage + 1);
        }
        int section = getSectionForPosition(position);
        int thePosition = getPositionForSection(section);
        // isHead is true only for a section's first position.
        bindView(view, position, thePosition == position);
        return view;
    }

    public abstract void updateItemView(View view, int position, int value);

    public void resetPage() {
        // startPage defaults to 1, so resetPage returns to page 1 unless setStartPage changed it.
        currentPage = startPage;
    }

    void setListener(StateListener listener) {
        this.listener = listener;
    }

    public interface StateListener {
        void onResume();
        void onPause();
    }

    public void setStartPage(int startPage) {
        this.startPage = startPage;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        if(!(view instanceof FreeRockMorePagesListView)) {
            return;
        }
        FreeRockMorePagesListView more = (FreeRockMorePagesListView) view;
        more.setFirstVisibleItem(firstVisibleItem);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }
}
