package com.jalnerel.mobilecare.framework.customview.lollipop;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A container whose touches show a ripple. The Ripple* widgets share its apply().
 */
public class RippleView extends FrameLayout {

  static final int DEFAULT_COLOR = 0x33000000;

  public RippleView(Context context) {
    this(context, null);
  }

  public RippleView(Context context, AttributeSet attrs) {
    super(context, attrs);
    apply(this, DEFAULT_COLOR, false, true);
  }

  public void setRippleColor(int color) {
    apply(this, color, false, true);
  }

  public void setRippleEnabled(boolean enabled) {
    if (enabled) {
      apply(this, DEFAULT_COLOR, false, true);
    } else {
      setForeground(null);
    }
  }

  /**
   * Draws the ripple over the view's content (overlay) or under it, over its background; bounded
   * by the view, or as a circle around the touch.
   */
  static void apply(View view, int color, boolean circle, boolean overlay) {
    Drawable content = overlay ? null : view.getBackground();
    if (content instanceof RippleDrawable) {
      RippleDrawable old = (RippleDrawable) content;
      content = old.getNumberOfLayers() > 0 && old.getId(0) != android.R.id.mask ? old.getDrawable(0) : null;
    }
    RippleDrawable ripple = new RippleDrawable(ColorStateList.valueOf(color), content,
        circle ? null : new ColorDrawable(Color.WHITE));
    if (overlay) {
      view.setForeground(ripple);
    } else {
      view.setBackground(ripple);
    }
  }
}
