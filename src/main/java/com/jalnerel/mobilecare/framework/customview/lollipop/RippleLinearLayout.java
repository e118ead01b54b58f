package com.jalnerel.mobilecare.framework.customview.lollipop;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout whose touches show a ripple over its content.
 */
public class RippleLinearLayout extends LinearLayout {

  public RippleLinearLayout(Context context) {
    this(context, null);
  }

  public RippleLinearLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    RippleView.apply(this, RippleView.DEFAULT_COLOR, false, true);
  }

  public void setRippleColor(int color) {
    RippleView.apply(this, color, false, true);
  }
}
