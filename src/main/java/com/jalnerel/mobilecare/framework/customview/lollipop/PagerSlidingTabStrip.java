package com.jalnerel.mobilecare.framework.customview.lollipop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.jalnerel.mobilecare.framework.customview.FreeRockViewPager;
import com.jalnerel.mobilecare.framework.util.DeviceUtils;

/**
 * The tab row of a ViewPager: one tab per page, titled by the adapter's page titles, with an
 * indicator under the current page that follows the swipe. A tab tap asks the pre-page-change
 * listener first, then turns the pager; page events are passed on to the page-change listener.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

  private final LinearLayout tabsContainer;
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

  private ViewPager pager;
  private ViewPager.OnPageChangeListener delegatePageListener;
  private FreeRockViewPager.PageChangeCallback prePageChangeListener;

  private int currentPosition;
  private float currentPositionOffset;

  private int textSize = 14;
  private int textColor = 0xFF666666;
  private int selectTextColor = 0xFF000000;
  private int indicatorColor = 0xFF2196F3;
  private int underlineColor = 0x1A000000;
  private int indicatorHeight = DeviceUtils.dpToPx(3);
  private int underlineHeight = DeviceUtils.dpToPx(1);
  private int tabPadding = DeviceUtils.dpToPx(12);
  private boolean allCaps = true;

  private final ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      currentPosition = position;
      currentPositionOffset = positionOffset;
      invalidate();
      if (delegatePageListener != null) {
        delegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
      }
    }

    @Override
    public void onPageSelected(int position) {
      currentPosition = position;
      currentPositionOffset = 0;
      updateTabStyles();
      invalidate();
      if (delegatePageListener != null) {
        delegatePageListener.onPageSelected(position);
      }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
      if (delegatePageListener != null) {
        delegatePageListener.onPageScrollStateChanged(state);
      }
    }
  };

  public PagerSlidingTabStrip(Context context) {
    this(context, null);
  }

  public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
    super(context, attrs);
    setFillViewport(true);
    setWillNotDraw(false);
    setHorizontalScrollBarEnabled(false);
    tabsContainer = new LinearLayout(context);
    addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
  }

  public void setViewPager(ViewPager pager) {
    this.pager = pager;
    pager.addOnPageChangeListener(pageListener);
    notifyDataSetChanged();
  }

  public void notifyDataSetChanged() {
    tabsContainer.removeAllViews();
    PagerAdapter adapter = pager.getAdapter();
    int count = adapter == null ? 0 : adapter.getCount();
    for (int i = 0; i < count; i++) {
      final int position = i;
      TextView tab = new TextView(getContext());
      CharSequence title = adapter.getPageTitle(i);
      tab.setText(title == null ? "" : title);
      tab.setGravity(Gravity.CENTER);
      tab.setSingleLine();
      tab.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          if (prePageChangeListener == null || prePageChangeListener.onPrePageChange(position)) {
            pager.setCurrentItem(position);
          }
        }
      });
      tabsContainer.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
    }
    currentPosition = pager.getCurrentItem();
    updateTabStyles();
  }

  private void updateTabStyles() {
    for (int i = 0; i < tabsContainer.getChildCount(); i++) {
      TextView tab = (TextView) tabsContainer.getChildAt(i);
      tab.setPadding(tabPadding, 0, tabPadding, 0);
      tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
      tab.setAllCaps(allCaps);
      tab.setTextColor(i == currentPosition ? selectTextColor : textColor);
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    int height = getHeight();
    paint.setColor(underlineColor);
    canvas.drawRect(0, height - underlineHeight, tabsContainer.getWidth(), height, paint);
    View current = tabsContainer.getChildAt(currentPosition);
    if (current == null) {
      return;
    }
    float left = current.getLeft();
    float right = current.getRight();
    View next = tabsContainer.getChildAt(currentPosition + 1);
    if (currentPositionOffset > 0f && next != null) {
      left += (next.getLeft() - left) * currentPositionOffset;
      right += (next.getRight() - right) * currentPositionOffset;
    }
    paint.setColor(indicatorColor);
    canvas.drawRect(left, height - indicatorHeight, right, height, paint);
  }

  public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
    delegatePageListener = listener;
  }

  public void setOnPrePageChangeListener(FreeRockViewPager.PageChangeCallback listener) {
    prePageChangeListener = listener;
  }

  public void setTextSize(int textSizeSp) {
    textSize = textSizeSp;
    updateTabStyles();
  }

  public void setTextColorResource(int resId) {
    textColor = getResources().getColor(resId);
    updateTabStyles();
  }

  public void setSelectTextColorResource(int resId) {
    selectTextColor = getResources().getColor(resId);
    updateTabStyles();
  }

  public void setIndicatorColorResource(int resId) {
    indicatorColor = getResources().getColor(resId);
    invalidate();
  }

  public void setIndicatorHeight(int px) {
    indicatorHeight = px;
    invalidate();
  }

  public void setUnderlineHeight(int px) {
    underlineHeight = px;
    invalidate();
  }

  public void setTabPaddingLeftRight(int px) {
    tabPadding = px;
    updateTabStyles();
  }

  public void setAllCaps(boolean allCaps) {
    this.allCaps = allCaps;
    updateTabStyles();
  }
}
