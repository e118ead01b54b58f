package com.jalnerel.mobilecare.framework.customview;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A popup that drops down from its anchor view. Subclasses build its content in buildContent,
 * which runs on each show.
 */
public abstract class PopupBase {

  protected final View anchor;
  protected final PopupWindow window;

  public PopupBase(View anchor) {
    this.anchor = anchor;
    window = new PopupWindow(anchor.getContext());
    window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
    window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    window.setBackgroundDrawable(new ColorDrawable(0));
    window.setOutsideTouchable(true);
    window.setFocusable(true);
  }

  protected abstract void buildContent();

  public void setContentView(View view) {
    window.setContentView(view);
  }

  public void setFocusable(boolean focusable) {
    window.setFocusable(focusable);
  }

  public boolean isShowing() {
    return window.isShowing();
  }

  public void dismiss() {
    window.dismiss();
  }

  /**
   * Shows the popup below the anchor, moved by the offsets, with the given window animation
   * style (0 keeps the default).
   */
  public void show(int xOffset, int yOffset, int animationStyle) {
    buildContent();
    if (animationStyle != 0) {
      window.setAnimationStyle(animationStyle);
    }
    window.showAsDropDown(anchor, xOffset, yOffset);
  }
}
