/*
 * Lets the user pick a monthly or yearly plan and buy it through Play Billing. onCreate connects
 * to billing, loads SKU details into skuMap and shows a loading indicator, which handler2 hides
 * once a result message arrives. On a buy click, PurchaseChecker decides whether to go on. If it
 * does, checkAndLoadSkus checks the signature and billing state before startPurchase launches the
 * billing flow for the chosen SKU. After a success, or an already-owned item, syncPurchases finds
 * the matching purchase, stores a PaymentInfo and sends the payment commit event. The
 * payment-success event closes the screen.
 */
package com.jalnerel.mobilecare.account.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.account.helper.IabManager;
import com.jalnerel.mobilecare.account.helper.PurchaseChecker;
import com.jalnerel.mobilecare.account.model.PaymentInfo;
import com.jalnerel.mobilecare.framework.customview.lollipop.RippleButton;
import com.jalnerel.mobilecare.framework.helper.LoadingIndicator;
import com.jalnerel.mobilecare.framework.helper.SignatureVerifier;
import com.jalnerel.mobilecare.framework.ui.BaseActivity;
import com.jalnerel.mobilecare.framework.util.IntentLauncher;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.message.EventCenter;
import com.jalnerel.mobilecare.statistic.InstallTracker;

import app.account.AccountConfig;
import app.account.PurchaseConfigStore;

import billing.BillingCallback;
import billing.BillingError;
import billing.BillingSetupCallback;
import billing.PurchaseQueryCallback;
import billing.SkuDetailsCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class PaymentSelectActivity extends BaseActivity {

  /**
   * setupState is compared with these two values. Its default of 0 equals stateReady, so until a
   * billing setup callback runs, the setup counts as ready.
   */
  protected final int stateReady = 0;
  protected final int stateFailed = 1;
  protected IabManager billingManager = IabManager.getInstance();
  protected PurchaseChecker purchaseChecker;
  protected AccountConfig userSession = AccountConfig.getInstance();
  protected PurchaseConfigStore purchaseOrder = new PurchaseConfigStore();
  /**
   * Maps each SKU id to its details. It is filled once, after billing setup succeeds.
   * startPurchase looks up the id that purchaseOrder gives for the chosen plan.
   */
  private final HashMap<String, SkuDetails> skuMap = new HashMap<>();
  private final int msgRefresh = 1;
  private final int msgError = 2;
  /**
   * Created by a field initializer, so it is bound to the thread that builds the activity. Billing
   * callbacks post to it instead of touching the loading indicator directly. Refresh and error
   * messages are handled the same way: both hide the indicator.
   */
  private final Handler handler2 = new Handler(new Handler.Callback() {
    public boolean handleMessage(Message msg) {
      switch (msg.what) {
        case msgRefresh:
        case msgError:
          dismissLoadingDialog();
          break;
        default:
          break;
      }
      return false;
    }
  });
  private RippleButton buyButton;
  private ImageView iconView;
  private TextView yearlyTitle;
  private TextView monthlyTitle;
  private RadioButton yearlyRadio;
  private TextView priceLabel;
  private TextView yearlyPrice;
  private TextView monthlyPrice;
  private TextView yearlySaving;
  private LoadingIndicator loadingHelper;
  /**
   * Set by startPurchase before the billing flow starts. syncPurchases reads it to find the
   * matching purchase.
   */
  private SkuDetails selectedSku;
  private int setupState;

  @Override
  protected Object getTitleData() {
    return getLocalizedString("pro_select_tittle");
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    EventCenter.getInstance().addListener("com.jalnerel.mobilecare.event.payment_success", messageListener);
    billingManager
        .connect(new BillingSetupCallback() {
          @Override
          public void onSetupFinished() {
            // Setup success marks the state ready and then loads SKU details. If the detail query
            // fails, skuMap stays empty, and every later startPurchase sends msgError.
            PaymentSelectActivity.this.setupState = stateReady;
            PaymentSelectActivity.this.billingManager
                .querySkuDetails(new SkuDetailsCallback() {
                  @Override
                  public void onSkuDetailsLoaded(
                      ArrayList<SkuDetails> skuDetails) {
                    if (skuDetails != null
                        && !skuDetails.isEmpty()) {
                      for (SkuDetails detail : skuDetails) {
                        PaymentSelectActivity.this.skuMap
                            .put(detail.getSku(),
                                detail);
                      }
                    }
                    // Sends msgRefresh whether or not any details came back, so the loading
                    // indicator is hidden on every outcome.
                    handler2.sendEmptyMessage(msgRefresh);
                  }

                  @Override
                  public void onSkuDetailsFailed(BillingError error,
                      int responseCode, String responseMessage) {
                    handler2.sendEmptyMessage(msgRefresh);
                  }
                });
          }

          @Override
          public void onSetupFailed(BillingError error,
              int responseCode, String responseMessage) {
            PaymentSelectActivity.this.setupState = stateFailed;
            handler2.sendEmptyMessage(msgRefresh);
          }
        });

    purchaseChecker = new PurchaseChecker(this);
    purchaseChecker.setResultCallback(new PurchaseChecker.CheckCallback() {

      // Called when PurchaseChecker lets the purchase go ahead. onBlocked only hides the loading
      // indicator.
      public void onAllowed() {
        PaymentSelectActivity.this.checkAndLoadSkus();
      }

      public void onBlocked() {
        handler2.sendEmptyMessage(msgError);
      }
    });
    // initViews(R.layout.M1) sets the content layout, and the local initViews() then finds views
    // in it. bindPriceTexts writes to those fields, so the three calls must run in this order.
    initViews(R.layout.M1);
    initViews();
    bindPriceTexts();
    showLoadingDialog();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (billingManager != null) {
      // Closes the billing connection opened in onCreate.
      billingManager.endConnection();
    }
    EventCenter.getInstance().removeListener("com.jalnerel.mobilecare.event.payment_success", messageListener);
  }

  @Override
  protected void onMessageReceived(Intent intent) {
    if ("com.jalnerel.mobilecare.event.payment_success".equals(intent.getAction())) {
      finish();
    }
  }

  private void checkAndLoadSkus() {
    SignatureVerifier verifier = new SignatureVerifier();
    // A failed signature check stops the purchase before the billing state is checked.
    if (!verifier.checkSignature()) {
      handler2.sendEmptyMessage(msgError);
    } else if (this.setupState == stateReady) {
      startPurchase();
    } else if (this.setupState == stateFailed) {
      handler2.sendEmptyMessage(msgError);
      // When billing setup has failed, the screen hides the loading indicator and opens the URL
      // from string resource X.
      IntentLauncher.openUrl(getString(R.string.X));
    }
  }

  protected void startPurchase() {
    // The monthly plan, type 1, is the default. Type 3 is used only when the yearly radio is
    // checked. For example, checking yearly sets purchaseOrder to type 3, and its SKU id is then
    // looked up in skuMap.
    int selectedType = 1;
    if (this.yearlyRadio.isChecked()) {
      selectedType = 3;
    }

    LogUtils.logErrorTagged("state", selectedType + "");
    if (selectedType == 1) {
      purchaseOrder.setPurchaseConfigType(1);
    } else {
      purchaseOrder.setPurchaseConfigType(3);
    }
    this.selectedSku = this.skuMap.get(purchaseOrder.getPurchaseSku());
    // The lookup gives null when SKU details never loaded, or when the id for the chosen plan was
    // not among them. In that case the flow ends with an error message.
    if (this.selectedSku == null) {
      handler2.sendEmptyMessage(msgError);
    } else {
      this.billingManager
          .launchBillingFlow(this, this.selectedSku, new BillingCallback() {
            @Override
            public void onPurchaseFailed(BillingError error, int responseCode,
                String responseMessage) {
              // An item the user already owns is treated like a success: syncPurchases reads the
              // existing purchase and records it.
              if (responseCode == BillingResponseCode.ITEM_ALREADY_OWNED) {
                PaymentSelectActivity.this.syncPurchases();
              } else {
                handler2.sendEmptyMessage(msgError);
              }
            }

            @Override
            public void onPurchaseSuccess(Purchase purchase) {
              PaymentSelectActivity.this.syncPurchases();
            }
          });
    }
  }

  private void dismissLoadingDialog() {
    if (this.loadingHelper != null) {
      this.loadingHelper.hide();
    }
  }

  /**
   * Yearly and monthly prices come from purchaseOrder for types 3 and 1. The saving text puts the
   * fixed "58%" into the localized template and parses the result as HTML.
   */
  private void bindPriceTexts() {
    this.yearlyTitle.setText(getLocalizedString("payment_title_yearly"));
    this.yearlyPrice.setText(purchaseOrder.getPriceForType(3));
    String save = String.format(getLocalizedString("payment_save_percent"), "58%");
    this.yearlySaving.setText(Html.fromHtml(save));
    this.monthlyTitle.setText(getLocalizedString("payment_title_monthly"));
    this.monthlyPrice.setText(purchaseOrder.getPriceForType(1));
    this.buyButton.setText(getLocalizedString("pro_start_buy"));
  }

  private void initViews() {
    this.iconView = (ImageView) findViewById(R.id.fg);
    this.iconView.setImageResource(R.mipmap.f3);
    this.yearlyTitle = (TextView) findViewById(R.id.Ih);
    this.yearlyPrice = (TextView) findViewById(R.id.Zg);
    this.yearlySaving = (TextView) findViewById(R.id.Yg);
    this.monthlyTitle = (TextView) findViewById(R.id.Hh);
    this.monthlyPrice = (TextView) findViewById(R.id.Xg);
    this.yearlyRadio = (RadioButton) findViewById(R.id.Ob);
    TextView purchaseTipTitle = (TextView) findViewById(R.id.Hf);
    purchaseTipTitle.setText(getLocalizedString("purchase_tip_title"));
    TextView year_one = (TextView) findViewById(R.id.R4);
    year_one.setText(getLocalizedString("purchase_tip_desc1"));
    TextView year_two = (TextView) findViewById(R.id.S4);
    year_two.setText(getLocalizedString("purchase_tip_desc2"));
    TextView year_three = (TextView) findViewById(R.id.T4);
    year_three.setText(getLocalizedString("purchase_tip_desc3"));
    this.buyButton = (RippleButton) findClickableView(R.id.w3);
    // The buy button only records a tracking event and asks PurchaseChecker. The billing flow
    // starts only through the onAllowed callback.
    this.buyButton.setOnClickListener(this::onBuyClick);
  }

  private void onBuyClick(View v) {
    InstallTracker.recordInstallResult(121, "click_buy");
    this.purchaseChecker.checkPurchaseStatus(this);
  }

  /**
   * Goes through purchases in order and stops at the first one whose SKU list holds selectedSku's
   * id. That purchase's order id and token are saved, together with the type, price and SKU from
   * purchaseOrder. If no purchase matches, or the list is null or empty, nothing is saved and no
   * message is sent.
   */
  private void syncPurchases() {
    this.billingManager
        .queryPurchases(new PurchaseQueryCallback() {
          @Override
          public void onQuerySuccess(ArrayList<Purchase> purchases) {
            if (purchases != null && !purchases.isEmpty()) {
              Iterator<Purchase> it = purchases.iterator();
              while (it.hasNext()) {
                Purchase purchase = it.next();
                LogUtils.logDebugTagged("zx-Payment",
                    "onPurchaseSyncSuccess purchase:" + purchase.getSkus());
                boolean areEqual = false;
                List<String> skus = purchase.getSkus();
                if (!skus.isEmpty()) {
                  Iterator<String> it2 = skus.iterator();
                  while (it2.hasNext()) {
                    // selectedSku is set before the billing flow is launched, and this method runs
                    // only from that flow's callbacks.
                    if (it2.next().equals(PaymentSelectActivity.this.selectedSku.getSku())) {
                      areEqual = true;
                      break;
                    }
                  }
                }

                if (areEqual) {
                  // Sets the account type to 1 before the payment record is saved and the commit
                  // event is sent.
                  PaymentSelectActivity.this.userSession.setAccountType(1);
                  PaymentInfo soft_payment_info = new PaymentInfo();
                  soft_payment_info.order_id = purchase.getOrderId();
                  soft_payment_info.order_type = PaymentSelectActivity.this.purchaseOrder
                      .getPurchaseConfigType();
                  soft_payment_info.order_amt = PaymentSelectActivity.this.purchaseOrder
                      .getPurchasePrice();
                  soft_payment_info.payment_method = "0";
                  soft_payment_info.subscription_id = PaymentSelectActivity.this.purchaseOrder
                      .getPurchaseSku();
                  soft_payment_info.purchase_token = purchase.getPurchaseToken();
                  PaymentSelectActivity.this.purchaseOrder
                      .savePaymentInfo(soft_payment_info);
                  // Sends the payment commit event after savePaymentInfo, so the saved PaymentInfo
                  // exists by the time the event goes out.
                  EventCenter.getInstance()
                      .sendEvent("com.jalnerel.mobilecare.event.payment_commit_info");
                  return;
                }
              }
            }
          }

          @Override
          public void onQueryFailed(BillingError error, int responseCode,
              String responseMessage) {
            handler2.sendEmptyMessage(msgError);
          }
        });
  }

  private void showLoadingDialog() {
    // Creates the indicator lazily and reuses it on later calls. dismissLoadingDialog checks for
    // null, so a message that arrives before the indicator exists does nothing.
    if (this.loadingHelper == null) {
      this.loadingHelper = new LoadingIndicator(this);
    }
    this.loadingHelper.show();
  }

}
