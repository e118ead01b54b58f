package com.jalnerel.mobilecare.framework.customview.lollipop;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout whose touches show a ripple over its content.
 */
public class RippleRelativeLayout extends RelativeLayout {

  public RippleRelativeLayout(Context context) {
    this(context, null);
  }

  public RippleRelativeLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    RippleView.apply(this, RippleView.DEFAULT_COLOR, false, true);
  }

  public void setRippleColor(int color) {
    RippleView.apply(this, color, false, true);
  }
}
