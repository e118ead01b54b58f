package com.jalnerel.mobilecare.framework.customview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * A header (first child) above a scrolling content. Dragging up folds the header away; dragging
 * down unfolds it again, but only while the content's listener gives the touch up (its list is
 * at the top).
 */
public class FreeRockStickyLayout extends LinearLayout {

  public interface OnGiveUpTouchEventListener {
    boolean shouldGiveUpTouchEvent(MotionEvent event);
  }

  private OnGiveUpTouchEventListener giveUpTouchEventListener;
  private final int touchSlop;
  private int originalHeaderHeight = -1;
  private float lastY;

  public FreeRockStickyLayout(Context context) {
    this(context, null);
  }

  public FreeRockStickyLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    setOrientation(VERTICAL);
    touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
  }

  public void setOnGiveUpTouchEventListener(OnGiveUpTouchEventListener listener) {
    giveUpTouchEventListener = listener;
  }

  private View getHeader() {
    return getChildAt(0);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    View header = getHeader();
    if (header == null) {
      return false;
    }
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      lastY = event.getY();
    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
      float dy = event.getY() - lastY;
      if (originalHeaderHeight < 0) {
        originalHeaderHeight = header.getHeight();
      }
      int height = header.getHeight();
      if (Math.abs(dy) > touchSlop && (dy < 0 && height > 0 || dy > 0 && height < originalHeaderHeight
          && giveUpTouchEventListener != null && giveUpTouchEventListener.shouldGiveUpTouchEvent(event))) {
        lastY = event.getY();
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (event.getAction() == MotionEvent.ACTION_MOVE && getHeader() != null) {
      setHeaderHeight(getHeader().getHeight() + (int) (event.getY() - lastY));
      lastY = event.getY();
    }
    return true;
  }

  /** Between 0 and the header's first height. */
  public void setHeaderHeight(int height) {
    View header = getHeader();
    if (originalHeaderHeight < 0) {
      originalHeaderHeight = header.getHeight();
    }
    header.getLayoutParams().height = Math.max(0, Math.min(height, originalHeaderHeight));
    header.requestLayout();
  }

  public void smoothSetHeaderHeight(int from, int to, long duration) {
    if (originalHeaderHeight < 0) {
      originalHeaderHeight = from;
    }
    ValueAnimator animator = ValueAnimator.ofInt(from, to).setDuration(duration);
    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        setHeaderHeight((Integer) animation.getAnimatedValue());
      }
    });
    animator.start();
  }
}
