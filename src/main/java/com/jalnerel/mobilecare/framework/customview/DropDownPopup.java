package com.jalnerel.mobilecare.framework.customview;

import android.view.View;

/**
 * A drop-down whose content the caller sets with setContentView.
 */
public class DropDownPopup extends PopupBase {

  public DropDownPopup(View anchor) {
    super(anchor);
  }

  @Override
  protected void buildContent() {
  }

  public void show() {
    show(0, 0, 0);
  }
}
