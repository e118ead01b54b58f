package com.jalnerel.mobilecare.framework.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.jalnerel.mobilecare.framework.util.DeviceUtils;

/**
 * A row of dots under a pager, one per page; the current page's dot is filled.
 */
public class FreeRockCirclePageIndicator extends View {

  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final int radius = DeviceUtils.dpToPx(4);
  private ViewPager viewPager;
  private int currentPage;

  public FreeRockCirclePageIndicator(Context context) {
    this(context, null);
  }

  public FreeRockCirclePageIndicator(Context context, AttributeSet attrs) {
    super(context, attrs);
    paint.setColor(0xFFFFFFFF);
    paint.setStrokeWidth(DeviceUtils.dpToPx(1));
  }

  public void setViewPager(ViewPager pager) {
    viewPager = pager;
    currentPage = pager.getCurrentItem();
    pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
      @Override
      public void onPageSelected(int position) {
        currentPage = position;
        invalidate();
      }
    });
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    int count = viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
    float step = radius * 4;
    float x = (getWidth() - step * (count - 1)) / 2f;
    float y = getHeight() / 2f;
    for (int i = 0; i < count; i++) {
      paint.setStyle(i == currentPage ? Paint.Style.FILL : Paint.Style.STROKE);
      canvas.drawCircle(x + step * i, y, radius, paint);
    }
  }
}
