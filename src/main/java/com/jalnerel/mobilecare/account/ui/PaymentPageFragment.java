/*
 * Builds one page of the premium pager, choosing its layout and contents from pageType. Type 4
 * inflates a feature comparison table and fills every label from localized strings. Types 0 to 3
 * share one layout that holds an image, a title and a description, and each type picks its own
 * image and string keys. The owner must call setPageType before the view is created.
 */
package com.jalnerel.mobilecare.account.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.ui.BaseFragment;

public class PaymentPageFragment extends BaseFragment {

  /**
   * Holds the value given to setPageType and defaults to 0. It is kept only in this field: nothing
   * writes it to arguments or saved state.
   */
  private int pageType;

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view;
    // Type 4 is the table page. Every other value, including ones outside 0 to 4, takes the
    // single-feature branch below.
    if (pageType == 4) {
      view = inflater.inflate(R.layout.C3, container, false);
      TextView feature = (TextView) view.findViewById(R.id.Sg);
      TextView free = (TextView) view.findViewById(R.id.Ug);
      TextView pro = (TextView) view.findViewById(R.id.ph);
      TextView clean_scan = (TextView) view.findViewById(R.id.Kg);
      TextView booster = (TextView) view.findViewById(R.id.lh);
      TextView battery_saver = (TextView) view.findViewById(R.id.Eg);
      TextView notification_clean = (TextView) view.findViewById(R.id.fh);
      TextView app_lock = (TextView) view.findViewById(R.id.Dg);
      TextView schedule_scan = (TextView) view.findViewById(R.id.yh);
      TextView payment_security = (TextView) view.findViewById(R.id.kh);
      TextView anti_phishing = (TextView) view.findViewById(R.id.Cg);
      TextView auto_updates = (TextView) view.findViewById(R.id.Ng);
      TextView remote_wipe = (TextView) view.findViewById(R.id.th);
      TextView multi_device = (TextView) view.findViewById(R.id.ah);
      TextView no_ad = (TextView) view.findViewById(R.id.dh);
      TextView support = (TextView) view.findViewById(R.id.Ch);
      feature.setText(getStringByKey("payment_buy_feature"));
      free.setText(getStringByKey("payment_buy_free"));
      pro.setText(getStringByKey("payment_buy_pro"));
      clean_scan.setText(getStringByKey("payment_buy_clean_scan"));
      booster.setText(getStringByKey("payment_buy_booster"));
      battery_saver.setText(getStringByKey("payment_buy_battery_saver"));
      notification_clean.setText(getStringByKey("payment_buy_notification_clean"));
      // These two rows are hidden on the table page instead of being given text.
      view.findViewById(R.id.B0).setVisibility(View.GONE);
      view.findViewById(R.id.C0).setVisibility(View.GONE);
      schedule_scan.setText(getStringByKey("payment_buy_schedule_scan"));
      payment_security.setText(getStringByKey("payment_buy_payment_security"));
      anti_phishing.setText(getStringByKey("anti_phishing"));
      auto_updates.setText(getStringByKey("antivirs_database_auto_updates_str"));
      remote_wipe.setText(getStringByKey("payment_buy_remote_wipe"));
      multi_device.setText(getStringByKey("payment_buy_multi_device_support"));
      no_ad.setText(getStringByKey("payment_buy_no_ad"));
      support.setText(getStringByKey("payment_buy_support"));
    } else {
      view = inflater.inflate(R.layout.E2, container, false);
      ImageView image = (ImageView) view.findViewById(R.id.c7);
      TextView title = (TextView) view.findViewById(R.id.Le);
      TextView content = (TextView) view.findViewById(R.id.Me);
      // A value that matches no case, such as 5 or -1, leaves the image and both texts as the
      // layout inflated them.
      switch (pageType) {
        case 2:
          image.setImageResource(R.mipmap.C5);
          title.setText(getStringByKey("payment_guard"));
          content.setText(getStringByKey("payment_payment_guard_des"));
          break;
        case 1:
          image.setImageResource(R.mipmap.v);
          title.setText(getStringByKey("anti_phishing"));
          content.setText(getStringByKey("payment_anti_phishing_des"));
          break;
        case 0:
          image.setImageResource(R.mipmap.r4);
          title.setText(getStringByKey("payment_multipe_device_title"));
          content.setText(getStringByKey("payment_multipe_device_des"));
          break;
        case 3:
          image.setImageResource(R.mipmap.Y4);
          title.setText(getStringByKey("scheduled_scan"));
          content.setText(getStringByKey("payment_scheduled_scan"));
          break;
        default:
          break;
      }

    }
    return view;
  }

  /**
   * Must run before the fragment's view is created, because onCreateView reads pageType only once,
   * at inflation.
   */
  public void setPageType(int type) {
    pageType = type;
  }

}
