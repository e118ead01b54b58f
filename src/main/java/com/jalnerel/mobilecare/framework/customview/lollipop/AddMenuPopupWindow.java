package com.jalnerel.mobilecare.framework.customview.lollipop;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;
import com.jalnerel.mobilecare.framework.util.DeviceUtils;

/**
 * The blocker's "add number" menu: from contacts (V), call log (U), SMS (W) or by hand (X). Each
 * row goes to the given listener, which tells them apart by id.
 */
public class AddMenuPopupWindow extends PopupWindow {

  private static final int[] ROW_IDS = {R.id.V, R.id.U, R.id.W, R.id.X};
  private static final String[] ROW_KEYS = {"add_number_from_contacts_str", "add_number_from_call_log_str",
      "add_number_from_sms_log_str", "manually_add_str"};

  public AddMenuPopupWindow(Context context, View.OnClickListener listener) {
    super(new LinearLayout(context), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
    LinearLayout menu = (LinearLayout) getContentView();
    menu.setOrientation(LinearLayout.VERTICAL);
    menu.setBackgroundColor(context.getResources().getColor(R.color.x0));
    int padding = DeviceUtils.dpToPx(16);
    for (int i = 0; i < ROW_IDS.length; i++) {
      TextView row = new TextView(context);
      row.setId(ROW_IDS[i]);
      row.setGravity(Gravity.CENTER);
      row.setPadding(padding, padding, padding, padding);
      row.setText(LanguageResourceLoader.getString(ROW_KEYS[i]));
      row.setOnClickListener(listener);
      menu.addView(row, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    setBackgroundDrawable(new ColorDrawable(0));
    setOutsideTouchable(true);
  }
}
