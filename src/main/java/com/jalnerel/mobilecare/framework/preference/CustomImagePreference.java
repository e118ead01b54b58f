package com.jalnerel.mobilecare.framework.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;

/**
 * A settings row with its icon (android:icon) before the title; greyed out while disabled.
 */
public class CustomImagePreference extends Preference {

  private int titleColorRes = R.color.B;

  public CustomImagePreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setTitleColor(int colorRes) {
    titleColorRes = colorRes;
    notifyChanged();
  }

  @Override
  protected View onCreateView(ViewGroup parent) {
    return LayoutInflater.from(getContext()).inflate(R.layout.fwui_image_preference, parent, false);
  }

  @Override
  protected void onBindView(View view) {
    super.onBindView(view);
    ((TextView) view.findViewById(android.R.id.title)).setTextColor(
        getContext().getResources().getColor(isEnabled() ? titleColorRes : R.color.V));
  }
}
