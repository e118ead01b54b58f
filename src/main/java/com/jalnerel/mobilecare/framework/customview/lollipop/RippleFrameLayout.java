package com.jalnerel.mobilecare.framework.customview.lollipop;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout whose touches show a ripple over its content.
 */
public class RippleFrameLayout extends FrameLayout {

  public RippleFrameLayout(Context context) {
    this(context, null);
  }

  public RippleFrameLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    RippleView.apply(this, RippleView.DEFAULT_COLOR, false, true);
  }

  public void setRippleColor(int color) {
    RippleView.apply(this, color, false, true);
  }
}
