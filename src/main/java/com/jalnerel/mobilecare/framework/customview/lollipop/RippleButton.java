package com.jalnerel.mobilecare.framework.customview.lollipop;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button with a ripple. In the NORMAL mode the click is delivered once the ripple has spread,
 * in FAST mode at once (keypads).
 */
public class RippleButton extends Button {

  static final int RIPPLE_DURATION_MS = 200;

  private RippleResponseMode responseMode = RippleResponseMode.NORMAL;

  public RippleButton(Context context) {
    this(context, null);
  }

  public RippleButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    RippleView.apply(this, RippleView.DEFAULT_COLOR, false, false);
  }

  public void setRippleColor(int color) {
    RippleView.apply(this, color, false, false);
  }

  public void setResponseMode(RippleResponseMode mode) {
    responseMode = mode;
  }

  @Override
  public boolean performClick() {
    if (responseMode == RippleResponseMode.FAST) {
      return super.performClick();
    }
    postDelayed(() -> RippleButton.super.performClick(), RIPPLE_DURATION_MS);
    return true;
  }
}
