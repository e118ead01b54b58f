package com.jalnerel.mobilecare.framework.customview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager that reports its scroll position in pixels to a PageScrollListener (the fading
 * page indicator).
 */
public class FreeRockViewPager extends ViewPager {

  /** Asked before the page changes to the given index; false keeps the current page. */
  public interface PageChangeCallback {
    boolean onPrePageChange(int index);
  }

  public interface PageScrollListener {
    void onPageScrolled(int scrollX, int pageCount, int width, int margin);
  }

  private PageScrollListener pageScrollListener;

  public FreeRockViewPager(Context context) {
    super(context);
  }

  public FreeRockViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setPageScrollListener(PageScrollListener listener) {
    pageScrollListener = listener;
  }

  @Override
  protected void onPageScrolled(int position, float offset, int offsetPixels) {
    super.onPageScrolled(position, offset, offsetPixels);
    if (pageScrollListener != null) {
      pageScrollListener.onPageScrolled(getScrollX(), getAdapter() == null ? 0 : getAdapter().getCount(),
          getWidth(), getPageMargin());
    }
  }
}
