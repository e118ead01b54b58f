package com.jalnerel.mobilecare.framework.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.jalnerel.mobilecare.R;

/**
 * A toggle for a premium feature: while locked it shows the PRO mark of the toggle row, and its
 * change listener decides whether the switch may move.
 */
public class CustomProTogglePreference extends CustomTogglePreference {

  private boolean locked;

  public CustomProTogglePreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setLocked(boolean locked) {
    this.locked = locked;
    notifyChanged();
  }

  @Override
  protected void onBindView(View view) {
    super.onBindView(view);
    view.findViewById(R.id.pro_mark).setVisibility(locked ? View.VISIBLE : View.GONE);
  }
}
