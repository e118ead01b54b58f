package com.jalnerel.mobilecare.framework.customview.lollipop;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image whose touches show a ripple, under the image or over it, bounded or round.
 */
public class RippleImageView extends ImageView {

  private int color = RippleView.DEFAULT_COLOR;
  private boolean circle;
  private boolean overlay;

  public RippleImageView(Context context) {
    this(context, null);
  }

  public RippleImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    RippleView.apply(this, color, circle, overlay);
  }

  public void setRippleColor(int color) {
    this.color = color;
    RippleView.apply(this, color, circle, overlay);
  }

  public void setCircleRipple(boolean circle) {
    this.circle = circle;
    RippleView.apply(this, color, circle, overlay);
  }

  public void setRippleOverlay(boolean overlay) {
    if (this.overlay && !overlay) {
      setForeground(null);
    }
    this.overlay = overlay;
    RippleView.apply(this, color, circle, overlay);
  }
}
