package com.jalnerel.mobilecare.framework.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;

/**
 * The paged section list: its LoadMoreSectionAdapter follows the scrolling, and the header of the
 * section at the top stays pinned above the rows.
 */
public class FreeRockMorePagesListView extends FreeRockListView {

  private LoadMoreSectionAdapter sectionAdapter;
  private View pinnedHeader;

  public FreeRockMorePagesListView(Context context) {
    super(context);
  }

  public FreeRockMorePagesListView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public void setAdapter(ListAdapter adapter) {
    super.setAdapter(adapter);
    pinnedHeader = null;
    sectionAdapter = adapter instanceof LoadMoreSectionAdapter ? (LoadMoreSectionAdapter) adapter : null;
    setOnScrollListener(sectionAdapter);
  }

  /**
   * Binds the pinned header to the section of the first visible row.
   */
  public void setFirstVisibleItem(int firstVisibleItem) {
    if (sectionAdapter == null || firstVisibleItem >= sectionAdapter.getCount()) {
      pinnedHeader = null;
      return;
    }
    int section = sectionAdapter.getSectionForPosition(firstVisibleItem);
    int headPosition = sectionAdapter.getPositionForSection(section);
    pinnedHeader = sectionAdapter.createItemView(headPosition, pinnedHeader, this);
    sectionAdapter.bindView(pinnedHeader, headPosition, true);
    sectionAdapter.updateItemView(pinnedHeader, firstVisibleItem, section);
    pinnedHeader.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    pinnedHeader.layout(0, 0, getWidth(), pinnedHeader.getMeasuredHeight());
    invalidate();
  }

  @Override
  protected void dispatchDraw(Canvas canvas) {
    super.dispatchDraw(canvas);
    if (pinnedHeader != null && getFirstVisiblePosition() > 0) {
      drawChild(canvas, pinnedHeader, getDrawingTime());
    }
  }
}
