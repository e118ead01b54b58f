package com.jalnerel.mobilecare.framework.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A toggle for a premium feature: while locked it shows the PRO mark (the toggle row's extra
 * view), and its change listener decides whether the switch may move.
 */
public class CustomProTogglePreference extends CustomTogglePreference {

  public CustomProTogglePreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setLocked(boolean locked) {
    setExtraVisibility(locked ? View.VISIBLE : View.GONE);
  }
}
