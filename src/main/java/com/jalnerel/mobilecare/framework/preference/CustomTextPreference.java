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
 * A settings row that opens something: title, summary, an arrow and a "new" indicator.
 */
public class CustomTextPreference extends Preference {

  private int arrowVisibility = View.VISIBLE;
  private int indicatorVisibility = View.GONE;
  private int summaryColor;

  public CustomTextPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    summaryColor = context.getResources().getColor(R.color.V);
  }

  public void setArrowVisibility(int visibility) {
    arrowVisibility = visibility;
    notifyChanged();
  }

  public void setIndicatorVisibility(int visibility) {
    indicatorVisibility = visibility;
    notifyChanged();
  }

  public void setSummaryColor(int color) {
    summaryColor = color;
    notifyChanged();
  }

  @Override
  protected View onCreateView(ViewGroup parent) {
    return LayoutInflater.from(getContext()).inflate(R.layout.fwui_text_preference, parent, false);
  }

  @Override
  protected void onBindView(View view) {
    super.onBindView(view);
    TextView summary = (TextView) view.findViewById(android.R.id.summary);
    summary.setTextColor(summaryColor);
    summary.setVisibility(getSummary() == null || getSummary().length() == 0 ? View.GONE : View.VISIBLE);
    view.findViewById(R.id.fwui_arrow).setVisibility(arrowVisibility);
    view.findViewById(R.id.fwui_indicator).setVisibility(indicatorVisibility);
  }
}
