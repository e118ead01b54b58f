/*
 * Shows the premium sales screen: a five-page pager of feature pages, a pay button that opens
 * PaymentSelectActivity, and an optional free-trial button. The trial button is shown or hidden by
 * GcmSettings when it is usable, and otherwise by the TrialConfig switch. A press on the trial
 * button goes by login state: it starts a free trial, reports that the trial has expired, or asks
 * the user to sign up. The activity listens for the payment-success event from onCreate until
 * onDestroy and closes itself when that event arrives.
 */
package com.jalnerel.mobilecare.account.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import app.account.AccountConfig;
import app.account.TrialConfig;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.account.helper.PurchaseFlow;
import com.jalnerel.mobilecare.framework.customview.FreeRockCirclePageIndicator;
import com.jalnerel.mobilecare.framework.customview.FreeRockViewPager;
import com.jalnerel.mobilecare.framework.customview.MessageDialog;
import com.jalnerel.mobilecare.framework.customview.lollipop.RippleButton;
import com.jalnerel.mobilecare.framework.module.FragmentTabsAdapter;
import com.jalnerel.mobilecare.framework.ui.BaseActivity;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.gcm.GcmSettings;
import com.jalnerel.mobilecare.message.EventCenter;
import com.jalnerel.mobilecare.statistic.InstallTracker;

import java.util.ArrayList;
import java.util.List;

public class PaymentPremiumActivity extends BaseActivity {

  private final TrialConfig proStatus = TrialConfig.getInstance();
  private final GcmSettings gcmSwitch = new GcmSettings();
  private MessageDialog tipDialog;
  protected AccountConfig userSession = AccountConfig.getInstance();

  @Override
  protected Object getTitleData() {
    return getLocalizedString("amc_premium");
  }

  @Override
  protected void viewOnClick(View view) {
    // Only the pay button, which setupPager registers through findClickableView, leads to the plan
    // selection screen.
    if (view.getId() == R.id.h3) {
      startActivity(new Intent(this, PaymentSelectActivity.class));
    }
  }

  @Override
  public void onMessageReceived(Intent intent) {
    // Records the purchase with the install tracker before finishing, so the tracking call is made
    // before the activity goes away.
    if ("com.jalnerel.mobilecare.event.payment_success".equals(intent.getAction())) {
      InstallTracker.recordInstallResult(122, "buy_success");
      finish();
    }
  }

  @Override
  protected void onLeftButtonClick() {
    showTrialOrLoginTip();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    EventCenter.getInstance()
        .addListener("com.jalnerel.mobilecare.event.payment_success", messageListener);
    initViews(R.layout.H2);
    leftButton.setText(getLocalizedString("try_free"));
    // When GcmSettings can be used, its getFreeTrial value goes straight to setVisibility. It must
    // therefore be one of the View visibility constants.
    if (gcmSwitch.isCanUse()) {
      LogUtils.logInfo("gcm use");
      leftButton.setVisibility(gcmSwitch.getFreeTrial());
    } else {
      LogUtils.logInfo("gcm not use");
      if (proStatus.isButtonSwitchOn()) {
        leftButton.setVisibility(View.VISIBLE);
      } else {
        leftButton.setVisibility(View.GONE);
      }
    }
    // setupPager must run after initViews has inflated the layout, since it looks up the pay
    // button, pager and indicator in that layout.
    setupPager();
    InstallTracker.recordInstallResult(120, "show_select_price");
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Uses the same action string and listener as in onCreate, so the activity stops receiving the
    // event once it is destroyed.
    EventCenter.getInstance().removeListener("com.jalnerel.mobilecare.event.payment_success", messageListener);
  }

  private void setupPager() {
    RippleButton payButton = (RippleButton) findClickableView(R.id.h3);
    List fragments = new ArrayList<>();
    // Creates page types 0 to 4 in order, so page index equals page type and the table page comes
    // last.
    for (int i = 0; i < 5; i++) {
      PaymentPageFragment fragment = new PaymentPageFragment();
      fragment.setPageType(i);
      fragments.add(fragment);
    }
    FragmentTabsAdapter mTabsAdapter = new FragmentTabsAdapter(getSupportFragmentManager(),
        fragments);
    FreeRockViewPager viewPager = (FreeRockViewPager) findViewById(R.id.Da);
    // A limit of 5 covers all five pages, so no page is destroyed and rebuilt while the user
    // swipes.
    viewPager.setOffscreenPageLimit(5);

    FreeRockCirclePageIndicator indicator = (FreeRockCirclePageIndicator) findViewById(
        R.id.o7);
    payButton.setText(getLocalizedString("pro_start_buy"));
    viewPager.setAdapter(mTabsAdapter);
    indicator.setViewPager(viewPager);
  }

  private void showTrialOrLoginTip() {
    // Both logged-in branches return early. Only a user who isn't logged in reaches
    // tipDialog.show().
    if (userSession.isLoggedIn()) {
      if (userSession.isTypeTwo()) {
        showMessageDialog(getLocalizedString("free_trial_expire"));
        return;
      } else {
        new PurchaseFlow(this).startFreeTrial();
        return;
      }
    } else {
      tipDialog = new MessageDialog(this);
      LogUtils.logInfo("login tip");
      tipDialog.setMessageText(getLocalizedString("get_trial_login_tip"));
      // The sign-up action is on the negative button and cancel is on the positive button.
      tipDialog.setNegativeButton(getLocalizedString("sign_up"), this::onSignUpClick);
      tipDialog.setPositiveButton(getLocalizedString("cancel"), this::onCancelClick);
    }
    tipDialog.show();
  }

  private void onSignUpClick(Button button) {
    tipDialog.dismiss();
    Intent intent = new Intent();
    intent.setClass(PaymentPremiumActivity.this, AccountManagerActivity.class);
    // Opens the account screen with the param3 flag and FLAG_ACTIVITY_CLEAR_TOP, then finishes
    // this screen so it does not stay on the back stack.
    intent.putExtra("param3", true);
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(intent);
    finish();
  }

  private void onCancelClick(Button button) {
    tipDialog.dismiss();
  }

}
