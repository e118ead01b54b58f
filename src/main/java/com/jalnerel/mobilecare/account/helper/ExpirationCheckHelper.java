/*
 * Checks whether the account's paid or trial period has ended and reacts to the result.
 * checkExpiration fetches the profile on a worker thread and then posts the numeric check type to
 * a Handler. The Handler either moves on to AccountTypeHelper's order check, shows the expired
 * dialog, or starts a billing query. The billing query runs connect, then SKU details, then
 * purchases, then commitPurchaseInfo. That last step saves a PaymentInfo for the purchase it
 * finds, or posts the expired message when none is found. The SKU and purchase maps and
 * currentSubscriptionId are shared across those callbacks.
 */
package com.jalnerel.mobilecare.account.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Button;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.jalnerel.mobilecare.account.model.PaymentInfo;
import com.jalnerel.mobilecare.framework.api.BaseEntity;
import com.jalnerel.mobilecare.framework.customview.MessageDialog;
import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.message.EventCenter;
import com.jalnerel.mobilecare.statistic.InstallTracker;
import com.jalnerel.mobilecare.statusbar.PremiumNotification;

import app.account.AccountConfig;

import app.account.PurchaseConfigStore;

import billing.BillingError;
import billing.BillingSetupCallback;
import billing.PurchaseQueryCallback;
import billing.SkuDetailsCallback;

import java.util.ArrayList;
import java.util.HashMap;

public class ExpirationCheckHelper {
    private Context context;
    private IabManager billingManager;
    /**
     * Set from the account profile by checkExpiration, but commitPurchaseInfo may overwrite it
     * while scanning configured SKUs, and the final value is what gets saved as subscription_id.
     */
    private String currentSubscriptionId;
    /**
     * Both maps are keyed by SKU and filled by queryBillingState; nothing clears them, so entries
     * from an earlier query stay for later checks on the same instance.
     */
    private final HashMap<String, SkuDetails> skuDetailsMap;
    private final HashMap<String, Purchase> purchaseMap;

    private AccountConfig accountProfile = AccountConfig.getInstance();
    private PurchaseConfigStore purchaseStore = new PurchaseConfigStore();

    /**
     * These values double as the checkType strings accepted by checkExpiration; for example "2"
     * leads to msgQueryPurchases and a billing query.
     */
    private final int msgNotExpired = 0;
    private final int msgExpired = 1;
    private final int msgQueryPurchases = 2;
    private final int msgCheckOrder = 3;

    private final int subscriptionType = 3;
    private final String paymentMethod = "0";

    private final Handler handler;

    public ExpirationCheckHelper() {
        this.context = AppEnvironment.getContext();
        billingManager = IabManager.getInstance();
        currentSubscriptionId = "";
        skuDetailsMap = new HashMap<>();
        purchaseMap = new HashMap<>();
        // A Handler built without an explicit Looper binds to the constructing thread's Looper, so
        // this object must be created on a thread that has one, and messages run there.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case msgNotExpired:
                        LogUtils.logDebugTagged("account ExpirationCheckHelper", "还没有过期");
                        AccountTypeHelper.getInstance().checkOrder();
                        break;
                    case msgExpired:
                        LogUtils.logDebugTagged("account ExpirationCheckHelper", "已经过期");
                        // Type-one accounts get the pro-ended text with isTrial false; all others
                        // get the trial-ended text with isTrial true.
                        if (AccountConfig.getInstance().isTypeOne()) {
                            InstallTracker.recordInstallResult(134, "pro_h_end_show");
                            showExpiredDialog(localizeText("pro_has_end_context"), true, false);
                        } else {
                            InstallTracker.recordInstallResult(138, "trial_has_end_show");
                            showExpiredDialog(localizeText("trial_has_end_description"), true, true);
                        }
                        break;
                    case msgQueryPurchases:
                        connectBilling();
                        break;
                    case msgCheckOrder:
                        LogUtils.logInfo("check order info");
                        AccountTypeHelper.getInstance().checkOrder();
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Resolves which purchase to report. With no current id, it walks the '|'-separated configured
     * SKUs. For example, with "a|b|c" and only b owned, the id is set to a, then b, and the loop
     * stops at b. If none is owned, the id is left as "c" and p stays null, so the expired message
     * is sent.
     */
    private void commitPurchaseInfo() {
        Purchase p = null;
        SkuDetails details = null;
        if (currentSubscriptionId == null || "".equals(currentSubscriptionId)) {
            String purchaseSkus = purchaseStore.getPurchaseConfigAllSku();
            if (purchaseSkus != null && !"".equals(purchaseSkus)) {
                // take the first configured sku that has an owned purchase
                String[] skuArr = purchaseSkus.split("\\|");
                for (String currentSku : skuArr) {
                    currentSubscriptionId = currentSku;
                    if (purchaseMap.containsKey(currentSubscriptionId)) {
                        LogUtils.logInfoTagged("account AccountCheckHelper", "account check-- has purchase: " + currentSubscriptionId);
                        p = purchaseMap.get(currentSubscriptionId);
                        if (skuDetailsMap.containsKey(currentSubscriptionId)) {
                            details = skuDetailsMap.get(currentSubscriptionId);
                        }
                        if (p != null) {
                            break;
                        }
                    }
                }
            } else {
                // With no SKU list configured, it falls back to the single stored purchase SKU; an
                // absent key yields null, and null leads to the expired branch.
                p = purchaseMap.get(purchaseStore.getPurchaseSku());
                details = skuDetailsMap.get(purchaseStore.getPurchaseSku());
            }
        } else {
            p = purchaseMap.get(currentSubscriptionId);
            details = skuDetailsMap.get(currentSubscriptionId);
        }

        if (p == null) {
            handler.sendEmptyMessage(msgExpired);
        } else {
            String usedPurchaseToken = p.getPurchaseToken();
            PurchaseConfigStore simpleProfile = new PurchaseConfigStore();
            PaymentInfo paymentInfo = new PaymentInfo();
            paymentInfo.order_id = p.getOrderId();
            paymentInfo.order_type = subscriptionType;
            // With no details, or a null value from getPrice(), the fixed "USD 9.99" is stored as the
            // amount.
            paymentInfo.order_amt = details == null || details.getPrice() == null ? "USD 9.99" : details.getPrice();
            paymentInfo.payment_method = paymentMethod;
            paymentInfo.subscription_id = currentSubscriptionId;
            paymentInfo.purchase_token = usedPurchaseToken;
            // The payment info is saved before the commit event is sent, so listeners reacting to
            // the event can read the stored record.
            simpleProfile.savePaymentInfo(paymentInfo);
            EventCenter.getInstance().sendEvent("com.jalnerel.mobilecare.event.payment_commit_info");
            LogUtils.logInfo("sku:" + currentSubscriptionId + "," + p.getOrderId() + "," + p.getPurchaseTime() + "," + p.getPurchaseToken());
        }
    }

    /**
     * A failed setup is handled like an ended subscription, so the user sees the expired dialog
     * instead of waiting.
     */
    private void connectBilling() {
        billingManager.connect(new BillingSetupCallback() {
            @Override
            public void onSetupFinished() {
                queryBillingState();
            }

            @Override
            public void onSetupFailed(BillingError error, int billingResultCode, String debugMessage) {
                handler.sendEmptyMessage(msgExpired);
            }
        });
    }

    /**
     * Both callers pass productType true, so either button switches the account to the free
     * profile. OK also records a tracking point and re-runs PremiumGate's purchase check. The
     * billing connection is ended right after the dialog is shown because the check has reached
     * its end.
     */
    private void showExpiredDialog(String des, final boolean productType, final boolean isTrial) {
        LogUtils.logDebugTagged("account ExpirationCheckHelper", "expriedShow");
        LogUtils.getLogFile("purchase.log", true);
        new PremiumNotification().showText(des);
        final MessageDialog dialog = new MessageDialog(context);
        // Not cancelable, so the dialog can only be closed through one of its two buttons.
        dialog.setCancelable(false);
        dialog.setMessageText(des);
        dialog.setNegativeButton(localizeText("ok"), new MessageDialog.OnButtonClickListener() {

            @Override
            public void onButtonClick(Button button) {
                LogUtils.logDebugTagged("account ExpirationCheckHelper", "setPositiveButton");
                if (isTrial) {
                    LogUtils.logDebugTagged("account ExpirationCheckHelper", "isTrial 只记录trial的点");
                    InstallTracker.recordInstallResult(139, "trial_has_end_keep_pro");
                    if (productType) {
                        LogUtils.logDebugTagged("account ExpirationCheckHelper", "setFreeProfile");
                        accountProfile.setFreeProfile();
                    }
                } else {
                    if (productType) {
                        LogUtils.logDebugTagged("account ExpirationCheckHelper", "setFreeProfile");
                        accountProfile.setFreeProfile();
                        InstallTracker.recordInstallResult(135, "pro_h_end_ok_click");
                    }
                }
                PremiumGate.getInstance().checkPurchase();
                dialog.dismiss();
            }
        });
        dialog.setPositiveButton(localizeText("cancel"), new MessageDialog.OnButtonClickListener() {
            @Override
            public void onButtonClick(Button button) {
                if (productType) {
                    accountProfile.setFreeProfile();
                }
                dialog.dismiss();
            }
        });
        dialog.show();
        disposeBilling();
    }

    private String localizeText(String key) {
        return LanguageResourceLoader.getString(key);
    }

    /**
     * Purchases are queried only inside the SKU-details success callback, so skuDetailsMap is
     * already filled when commitPurchaseInfo looks up the price.
     */
    private void queryBillingState() {
        billingManager.querySkuDetails(new SkuDetailsCallback() {
            @Override
            public void onSkuDetailsFailed(BillingError error, int billingResultCode, String debugMessage) {


            }

            @Override
            public void onSkuDetailsLoaded(ArrayList<SkuDetails> skuDetailsList) {
                if (skuDetailsList != null && !skuDetailsList.isEmpty()) {
                    for (SkuDetails skuDetails : skuDetailsList) {
                        skuDetailsMap.put(skuDetails.getSku(), skuDetails);
                    }
                }
                billingManager.queryPurchases(new PurchaseQueryCallback() {

                    @Override
                    public void onQuerySuccess(ArrayList<Purchase> purchases) {
                        if (purchases != null && !purchases.isEmpty()) {
                            for (Purchase p : purchases) {
                                // Each purchase is keyed by its first SKU only; a later purchase
                                // with the same first SKU replaces the earlier one.
                                purchaseMap.put(p.getSkus().get(0), p);
                            }
                        }
                        commitPurchaseInfo();
                    }

                    @Override
                    public void onQueryFailed(BillingError error, int billingResultCode, String debugMessage) {
                        handler.sendEmptyMessage(msgExpired);
                    }
                });
            }
        });
    }

    /**
     * checkType must parse as an integer. The subscription id is read on the calling thread before
     * the worker starts, and nothing is posted unless the profile fetch returns a non-null entity
     * with result 0. Types outside 0 to 3 reach the Handler but match no case.
     */
    public void checkExpiration(final String checkType) {
        LogUtils.logDebugTagged("account ExpirationCheckHelper", "checkType " + checkType);
        currentSubscriptionId = accountProfile.getSubscriptionId();
        new Thread() {

            public void run() {
                final BaseEntity baseEntity = AccountCheckHelper.fetchProfile();
                if (baseEntity != null && baseEntity.result == 0) {
                    int type = Integer.valueOf(checkType);
                    if (accountProfile.isTypeZero() && type == 2) {
                        if (currentSubscriptionId == null || "".equals(currentSubscriptionId)) {
                            // Starts the Play purchase sync: AccountCheckHelper connects billing
                            // and commits the purchase it finds.
                            AccountCheckHelper.getInstance().checkAccount();
                        }
                    }
                    LogUtils.logDebugTagged("account ExpirationCheckHelper", "checkType: " + checkType);
                    // Posting through the Handler moves the follow-up work off the worker thread
                    // onto the Handler's Looper.
                    handler.sendEmptyMessage(type);
                }
            }
        }.start();
    }

    /**
     * Callable from outside so owners can end the billing connection; showExpiredDialog also calls
     * it.
     */
    public void disposeBilling() {
        if (billingManager != null) {
            billingManager.endConnection();
        }
    }
}
