/*
 * Runs a one-shot check that links a store purchase found on the device to the user's account.
 * checkAccount connects billing, and syncPurchases makes sure a stored SKU list exists, fetching
 * the purchase config on a worker thread first if needed. querySkusAndPurchases then fills
 * skuDetailsMap and purchaseMap, and verifyPurchase picks a purchase and asks the server about its
 * order id on a worker thread. Results come back as handler messages on the main thread. A
 * successful lookup shows a dialog whose OK action depends on sign-in and bound state: it opens
 * the account manager, binds the order, or logs out and switches. The checking flag, shared across
 * the lazily created singleton, blocks overlapping runs and is cleared by MSG_QUERY_DONE,
 * MSG_CHECK_FAILED, the billing failure callbacks or releaseChecker.
 */
package com.jalnerel.mobilecare.account.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Button;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.jalnerel.mobilecare.account.model.AccountInfo;
import com.jalnerel.mobilecare.account.model.BoundAccountInfo;
import com.jalnerel.mobilecare.account.model.BoundAccountParamEntity;
import com.jalnerel.mobilecare.account.model.OrderInfo;
import com.jalnerel.mobilecare.account.model.OrderinfoParamEntity;
import com.jalnerel.mobilecare.account.model.PaymentInfo;
import com.jalnerel.mobilecare.account.model.ProfileInfo;
import com.jalnerel.mobilecare.account.model.ProfileParamEntity;
import com.jalnerel.mobilecare.account.ui.AccountManagerActivity;
import com.jalnerel.mobilecare.framework.api.ApiParamsRequest;
import com.jalnerel.mobilecare.framework.api.BaseApiParamEntity;
import com.jalnerel.mobilecare.framework.api.BaseEntity;
import com.jalnerel.mobilecare.framework.customview.MessageDialog;
import com.jalnerel.mobilecare.framework.customview.LoadingDialog;
import com.jalnerel.mobilecare.framework.helper.DeviceIdHelper;
import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.message.EventCenter;
import com.jalnerel.mobilecare.system.dao.VersionPreferences;

import app.account.AccountConfig;
import app.account.PurchaseConfigStore;

import billing.BillingError;
import billing.BillingSetupCallback;
import billing.PurchaseQueryCallback;
import billing.SkuDetailsCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class AccountCheckHelper {

    /**
     * Re-entry guard: while true, checkAccount returns at once. Cleared through setChecking(false)
     * or releaseChecker.
     */
    private boolean checking;
    private static AccountCheckHelper instance;
    private Activity activity;
    /**
     * Holds one of the four STATE_ constants, chosen in showAccountDialog before the dialog is
     * shown and read later by its OK listener.
     */
    private int accountState;

    /**
     * Codes for the order-lookup flow. MSG_LOAD_SKU starts the billing queries once a fetched
     * config is in place; MSG_QUERY_DONE and MSG_CHECK_FAILED end a run.
     */
    private final int MSG_LOAD_SKU = 0x0a;
    private final int MSG_QUERY_DONE = 0x0b;
    private final int MSG_CHECK_FAILED = 0x0f;

    /**
     * Codes for UI steps. MSG_DISMISS and MSG_LOGOUT_FAILED both just close the loading dialog,
     * while MSG_OPEN_ACCOUNT also opens the account manager with msg.obj as the email.
     */
    private final int MSG_SHOW_DIALOG = 0x0c;
    private final int MSG_DISMISS = 0x0e;
    private final int MSG_OPEN_ACCOUNT = 0x10;
    private final int MSG_LOGOUT_FAILED = 0x11;
    private final int MSG_BIND = 0x0d;

    /**
     * Each state combines whether the user is logged in with whether the server reported a
     * purchase email for the order.
     */
    private final int STATE_NOT_SIGNIN_NOT_BOUND = 0x14;
    private final int STATE_NOT_SIGNIN_BOUND = 0x15;
    private final int STATE_SIGNIN_NOT_BOUND = 0x16;
    private final int STATE_SIGNIN_BOUND = 0x17;

    /**
     * Fixed values copied into the PaymentInfo built when the order lookup returns result 12.
     */
    private final int PAYMENT_ORDER_TYPE = 3;
    private final String PAYMENT_METHOD = "0";

    private AccountConfig accountSettings;
    private Context appContext;
    private IabManager billingManager;
    private PurchaseConfigStore checkTimeStore;
    /**
     * Order id of the chosen purchase, written on the lookup worker thread and read by
     * bindOrderToAccount. While it is empty, binding is skipped.
     */
    private String orderId;
    /**
     * The SKU last examined by verifyPurchase's loop, which is the matched SKU once a purchase is
     * found; it is saved as the payment's subscription_id.
     */
    private String currentSku;

    private Purchase purchase;
    private SkuDetails skuDetails;
    /**
     * Keyed by getSku(). Entries are only put, never removed, so a later run overwrites by key and
     * keeps the rest.
     */
    private final HashMap<String, SkuDetails> skuDetailsMap;
    /**
     * Keyed by the first SKU of each purchase only, so a purchase listing several SKUs is found
     * under its first one.
     */
    private final HashMap<String, Purchase> purchaseMap;

    private MessageDialog alertDialog;
    private LoadingDialog loadingDialog;
    private final Handler handler;

    /**
     * Private, so getInstance is the only way in. It wires the billing manager, the app context,
     * empty order state and the main-thread handler.
     */
    private AccountCheckHelper() {
        this.billingManager = IabManager.getInstance();
        this.appContext = AppEnvironment.getContext();
        this.orderId = "";
        this.currentSku = "";
        this.purchase = null;
        this.skuDetails = null;
        this.skuDetailsMap = new HashMap();
        this.purchaseMap = new HashMap();
        // Background work posts its results back to the main thread through these messages; the
        // main looper is named, since ExpirationCheckHelper first creates this helper on a worker.
        this.handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            public boolean handleMessage(Message msg) {
                // Returning false lets Handler fall through to its own handleMessage, which a
                // plain Handler leaves empty.
                switch (msg.what) {
                    case MSG_LOAD_SKU:
                        AccountCheckHelper.this.querySkusAndPurchases();
                        break;
                    // checking is cleared before the dialog is built, so a new check may start
                    // while the dialog is still open.
                    case MSG_QUERY_DONE:
                        AccountCheckHelper.this.setChecking(false);
                        AccountCheckHelper.this.showAccountDialog();
                        break;
                    case MSG_BIND:
                        AccountCheckHelper.this.bindOrderToAccount();
                        break;
                    case MSG_CHECK_FAILED:
                        AccountCheckHelper.this.setChecking(false);
                        break;
                    case MSG_LOGOUT_FAILED:
                    case MSG_DISMISS:
                        if(AccountCheckHelper.this.loadingDialog != null) {
                            AccountCheckHelper.this.loadingDialog.dismiss();
                        }
                        break;
                    case MSG_OPEN_ACCOUNT:
                        if(AccountCheckHelper.this.loadingDialog != null) {
                            AccountCheckHelper.this.loadingDialog.dismiss();
                        }

                        // The account manager is started from the application context rather than
                        // an Activity, which Android allows only with FLAG_ACTIVITY_NEW_TASK set.
                        Intent intent = new Intent();
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setClass(AccountCheckHelper.this.appContext, AccountManagerActivity.class);
                        // param2 carries the email that switchAccount passed as targetAccount.
                        intent.putExtra("param2", (String)msg.obj);
                        AccountCheckHelper.this.appContext.startActivity(intent);
                }

                return false;
            }
        });
        this.accountSettings = AccountConfig.getInstance();
        this.checkTimeStore = new PurchaseConfigStore();
    }

    private void disconnectBilling() {
        if(this.billingManager != null) {
            this.billingManager.endConnection();
        }

    }

    /**
     * Lazily builds the shared instance. The second null check inside the lock keeps two threads
     * that both saw null from each creating one.
     */
    public static AccountCheckHelper getInstance() {
        if(instance == null) {
            synchronized(AccountCheckHelper.class) {
                if(instance == null) {
                    instance = new AccountCheckHelper();
                }
            }
        }

        return instance;
    }

    /**
     * Posts the device id and version code and returns null on no response or a non-zero result.
     * On success it stores the licence data in AccountConfig, converting seconds to milliseconds:
     * expiretime 120 becomes 120000. Each value is widened to long before the multiply, so the
     * product is computed in 64 bits.
     */
    public static ProfileInfo fetchProfile() {
        ApiParamsRequest params = new ApiParamsRequest(50000);
        ProfileParamEntity entity = new ProfileParamEntity();
        entity.deviceid = DeviceIdHelper.getDeviceId();
        entity.version = VersionPreferences.getInstance().getVersionCode();
        ProfileInfo info = (ProfileInfo)params.getPostResult(entity, ProfileInfo.class);
        if(info != null && info.result == 0) {
            AccountConfig lastProfile = AccountConfig.getInstance();
            AccountInfo configStore = new AccountInfo();
            configStore.type = info.licencetype;
            configStore.servertime = (long)info.servertime * 1000L;
            configStore.expiretime = (long)info.expiretime * 1000L;
            configStore.subscriptionid = info.subscriptionid;
            configStore.trialstatus = info.trialstatus;
            lastProfile.updateServerInfo(configStore);
            PurchaseConfigStore configStore1 = new PurchaseConfigStore();
            // Records the local time of this status update in the purchase config store.
            configStore1.setAccountTypeStatusTime(System.currentTimeMillis());
            // When the refreshed account reports isTypeOne, any stored order is cleared.
            if(lastProfile.isTypeOne()) {
                configStore1.clearOrder();
            }

            return info;
        } else {
            return null;
        }
    }

    /**
     * True only when the stored pipe-separated SKU list is non-null and non-empty.
     */
    private boolean hasSku() {
        String sku = this.checkTimeStore.getPurchaseConfigAllSku();
        LogUtils.logInfo("sku: " + sku);
        return sku != null && !"".equals(sku);
    }

    /**
     * Chooses the purchase to verify. With a stored list such as "a | b", split on the escaped
     * pipe gives "a " and " b", trimmed to "a" and "b". The first SKU in that order with an entry
     * in purchaseMap wins. With no list, the single stored purchase SKU is looked up instead.
     */
    private void verifyPurchase() {
        LogUtils.logDebugTagged("account AccountCheckHelper", "account check-- queryOrderIdFromServer");
        String skuStr = this.checkTimeStore.getPurchaseConfigAllSku();
        if(skuStr != null && !"".equals(skuStr)) {
            String[] order = skuStr.split("\\|");
            String[] skus = order;
            int count = order.length;

            for(int index = 0; index < count; ++index) {
                String sku = skus[index];
                // Trimming lets spaces around the separators still match map keys.
                this.currentSku = sku.trim();
                LogUtils.logDebugTagged("account AccountCheckHelper", "account check-- mSku: " + this.currentSku);
                if(this.purchaseMap.containsKey(this.currentSku)) {
                    LogUtils.logInfoTagged("account AccountCheckHelper", "account check-- has purchase: " + this.currentSku);
                    this.purchase = (Purchase)this.purchaseMap.get(this.currentSku);
                    // skuDetails is set only when details exist for the matched SKU; the result 12
                    // branch needs them for the price.
                    if(this.skuDetailsMap.containsKey(this.currentSku)) {
                        this.skuDetails = (SkuDetails)this.skuDetailsMap.get(this.currentSku);
                    }

                    if(this.purchase != null) {
                        break;
                    }
                }
            }
        } else {
            LogUtils.logDebugTagged("account AccountCheckHelper", "account check-- skuStr is null");
            // Fallback for a config without a SKU list: both maps are read with the single stored
            // SKU.
            this.purchase = (Purchase)this.purchaseMap.get(this.checkTimeStore.getPurchaseSku());
            this.skuDetails = (SkuDetails)this.skuDetailsMap.get(this.checkTimeStore.getPurchaseSku());
        }

        // Without a purchase there is no order id to query, so the run ends here.
        if(this.purchase == null) {
            LogUtils.logDebugTagged("account AccountCheckHelper", "account check-- purchase == null");
            this.handler.sendEmptyMessage(MSG_CHECK_FAILED);
        } else {
            (new Thread() {
                public void run() {
                    LogUtils.logDebugTagged("account AccountCheckHelper", "account check-- start query");
                    AccountCheckHelper.this.orderId = AccountCheckHelper.this.purchase.getOrderId();
                    LogUtils.logDebugTagged("account AccountCheckHelper", "account check-- orderid==>" + AccountCheckHelper.this.orderId);
                    ApiParamsRequest params = new ApiParamsRequest(30000);
                    OrderinfoParamEntity entity = new OrderinfoParamEntity(AccountCheckHelper.this.orderId);
                    OrderInfo info = (OrderInfo)params.getPostResult(entity, OrderInfo.class);
                    if(info != null) {
                        // Result 0 stores the purchase email and device id and shows the dialog.
                        // Result 12 saves payment details for another component and ends the run.
                        // Any other result ends the run.
                        switch(info.result) {
                            case 0:
                                AccountConfig ACouont = AccountConfig.getInstance();
                                ACouont.savePurchaseEmail(info.purchaseemail, info.purchasedeviceid);
                                LogUtils.logDebugTagged("account AccountCheckHelper", "account check-- query orederid from server success");
                                AccountCheckHelper.this.handler.sendEmptyMessage(AccountCheckHelper.this.MSG_QUERY_DONE);
                                break;
                            case 12:
                                if(AccountCheckHelper.this.skuDetails == null) {
                                    return;
                                }

                                // Collects order id, price, SKU and purchase token into a
                                // PaymentInfo and saves it, then the event tells listeners it is
                                // stored.
                                PurchaseConfigStore ACouont1 = new PurchaseConfigStore();
                                PaymentInfo paymentInfo = new PaymentInfo();
                                paymentInfo.order_id = AccountCheckHelper.this.purchase.getOrderId();
                                paymentInfo.order_type = AccountCheckHelper.this.PAYMENT_ORDER_TYPE;
                                // When getPrice() returns null, the amount falls back to "USD 9.99".
                                paymentInfo.order_amt = AccountCheckHelper.this.skuDetails.getPrice() == null?"USD 9.99":AccountCheckHelper.this.skuDetails.getPrice();
                                paymentInfo.payment_method = AccountCheckHelper.this.PAYMENT_METHOD;
                                paymentInfo.subscription_id = AccountCheckHelper.this.currentSku;
                                paymentInfo.purchase_token = AccountCheckHelper.this.purchase.getPurchaseToken();
                                ACouont1.savePaymentInfo(paymentInfo);
                                EventCenter.getInstance().sendEvent("com.jalnerel.mobilecare.event.payment_commit_info");
                                AccountCheckHelper.this.handler.sendEmptyMessage(AccountCheckHelper.this.MSG_CHECK_FAILED);
                                break;
                            default:
                                AccountCheckHelper.this.handler.sendEmptyMessage(AccountCheckHelper.this.MSG_CHECK_FAILED);
                                LogUtils.logDebugTagged("account AccountCheckHelper", "account check-- query orderid from server failed");
                        }
                    }

                }
            }).start();
        }
    }

    /**
     * The two billing queries are chained: purchases are queried only after SKU details succeed,
     * and a details failure ends the run.
     */
    private void querySkusAndPurchases() {
        this.billingManager.querySkuDetails(new SkuDetailsCallback() {
            public void onSkuDetailsLoaded(ArrayList<SkuDetails> skuDetailsList) {
                // A null or empty details list leaves skuDetailsMap as it was, and the purchase
                // query still runs.
                if(skuDetailsList != null && !skuDetailsList.isEmpty()) {
                    Iterator iterator = skuDetailsList.iterator();

                    while(iterator.hasNext()) {
                        SkuDetails skuDetail = (SkuDetails)iterator.next();
                        AccountCheckHelper.this.skuDetailsMap.put(skuDetail.getSku(), skuDetail);
                    }
                }

                AccountCheckHelper.this.billingManager.queryPurchases(new PurchaseQueryCallback() {
                    public void onQuerySuccess(ArrayList<Purchase> purchaseList) {
                        if(purchaseList != null && !purchaseList.isEmpty()) {
                            Iterator iterator = purchaseList.iterator();

                            while(iterator.hasNext()) {
                                Purchase singlePurchase = (Purchase)iterator.next();
                                AccountCheckHelper.this.purchaseMap.put(singlePurchase.getSkus().get(0), singlePurchase);
                            }
                        }

                        // Verification runs only when a SKU list is stored.
                        if(AccountCheckHelper.this.hasSku()) {
                            AccountCheckHelper.this.verifyPurchase();
                        }

                    }

                    // checking is cleared at once, yet verification still runs against whatever
                    // purchaseMap already holds.
                    public void onQueryFailed(BillingError error, int responseCode, String message) {
                        AccountCheckHelper.this.setChecking(false);
                        if(AccountCheckHelper.this.hasSku()) {
                            AccountCheckHelper.this.verifyPurchase();
                        }

                    }
                });
            }

            public void onSkuDetailsFailed(BillingError error, int responseCode, String message) {
                AccountCheckHelper.this.setChecking(false);
            }
        });
    }

    private void setChecking(boolean checking) {
        this.checking = checking;
    }

    /**
     * Sends the switch event, shows a cancelable loading dialog and posts a logout on a worker
     * thread. Result 0 opens the account manager for targetAccount through MSG_OPEN_ACCOUNT; a
     * non-zero or missing reply posts MSG_LOGOUT_FAILED, which only closes the dialog.
     */
    private void switchAccount(final String targetAccount) {
        EventCenter.getInstance().sendEvent("com.jalnerel.mobilecare.event.account_manager_switch_account");
        // The loading dialog is created once and reused, using the Activity when one was set and
        // the app context otherwise.
        if(this.loadingDialog == null) {
            Context context = this.activity;
            if(context == null) {
                context = this.appContext;
            }

            this.loadingDialog = new LoadingDialog(context, "", false);
        }

        this.loadingDialog.setCancelable(true);
        this.loadingDialog.show();
        (new Thread() {
            public void run() {
                ApiParamsRequest params = new ApiParamsRequest(30000);
                BaseApiParamEntity apiParam = new BaseApiParamEntity();
                apiParam.setType("logout");
                BaseEntity info = params.getPostResult(apiParam, BaseEntity.class);
                if(info != null) {
                    // The local logout runs for any non-null reply, before the result is checked.
                    AccountConfig.getInstance().logout();
                    switch(info.result) {
                        case 0:
                            Message msg = Message.obtain();
                            msg.what = AccountCheckHelper.this.MSG_OPEN_ACCOUNT;
                            msg.obj = targetAccount;
                            AccountCheckHelper.this.handler.sendMessage(msg);
                            break;
                        default:
                            AccountCheckHelper.this.handler.sendEmptyMessage(AccountCheckHelper.this.MSG_LOGOUT_FAILED);
                    }
                } else {
                    AccountCheckHelper.this.handler.sendEmptyMessage(AccountCheckHelper.this.MSG_LOGOUT_FAILED);
                }

            }
        }).start();
    }

    /**
     * An empty purchase email means the order is not bound to an account. The four states pick the
     * message: signed in and bound formats the purchase email first, then the signed-in email.
     */
    private void showAccountDialog() {
        String message = "";
        final String purchaseEmail = this.accountSettings.getPurchaseEmail();
        final String purchaseDeviceId = this.accountSettings.getPurchaseDeviceId();
        if(this.accountSettings.isLoggedIn()) {
            if("".equals(purchaseEmail)) {
                this.accountState = this.STATE_SIGNIN_NOT_BOUND;
                message = String.format(LanguageResourceLoader.getString("account_signin_not_bound"), new Object[]{this.accountSettings.getEmail()});
            } else {
                this.accountState = this.STATE_SIGNIN_BOUND;
                message = String.format(LanguageResourceLoader.getString("account_signin_bound"), new Object[]{purchaseEmail, this.accountSettings.getEmail()});
            }
        } else if("".equals(purchaseEmail)) {
            this.accountState = this.STATE_NOT_SIGNIN_NOT_BOUND;
            message = LanguageResourceLoader.getString("account_not_signin_not_bound");
        } else {
            this.accountState = this.STATE_NOT_SIGNIN_BOUND;
            message = String.format(LanguageResourceLoader.getString("account_not_signin_bound"), new Object[]{purchaseEmail});
        }

        Context context = this.activity;
        if(context == null) {
            context = this.appContext;
        }

        this.alertDialog = new MessageDialog(context);
        // Not cancelable, so the dialog closes only through its buttons.
        this.alertDialog.setCancelable(false);
        this.alertDialog.setTitle(LanguageResourceLoader.getString("app_name"));
        this.alertDialog.setMessageText(message);
        // The "ok" label is attached through setNegativeButton, and its listener carries all the
        // actions.
        this.alertDialog.setNegativeButton(LanguageResourceLoader.getString("ok"), new MessageDialog.OnButtonClickListener() {
            public void onButtonClick(Button button) {
                Intent intent = new Intent();
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                switch(AccountCheckHelper.this.accountState) {
                    case STATE_NOT_SIGNIN_NOT_BOUND:
                        // Not signed in and not bound: the account manager opens only when a
                        // purchase device id is known, passed as param1.
                        if(!"".equals(purchaseDeviceId)) {
                            EventCenter.getInstance().sendEvent("com.jalnerel.mobilecare.event.account_manager_switch_account");
                            intent.setClass(AccountCheckHelper.this.appContext, AccountManagerActivity.class);
                            intent.putExtra("param1", purchaseDeviceId);
                            AccountCheckHelper.this.appContext.startActivity(intent);
                        }
                        break;
                    // Not signed in but bound: the account manager opens with the purchase email
                    // as param2.
                    case STATE_NOT_SIGNIN_BOUND:
                        EventCenter.getInstance().sendEvent("com.jalnerel.mobilecare.event.account_manager_switch_account");
                        intent.setClass(AccountCheckHelper.this.appContext, AccountManagerActivity.class);
                        intent.putExtra("param2", purchaseEmail);
                        AccountCheckHelper.this.appContext.startActivity(intent);
                        break;
                    case STATE_SIGNIN_NOT_BOUND:
                        // Signed in, not bound: binding is queued through the handler and runs
                        // after this click returns.
                        AccountCheckHelper.this.handler.sendEmptyMessage(MSG_BIND);
                        break;
                    case STATE_SIGNIN_BOUND:
                        // Signed in and bound: logs out and then opens the account manager for the
                        // purchase email.
                        AccountCheckHelper.this.switchAccount(purchaseEmail);
                }

                AccountCheckHelper.this.alertDialog.dismiss();
            }
        });
        this.alertDialog.setPositiveButton(LanguageResourceLoader.getString("cancel"), new MessageDialog.OnButtonClickListener() {
            public void onButtonClick(Button button) {
            }
        });
        this.alertDialog.show();
    }

    /**
     * Binds the looked-up order to the signed-in email on a worker thread. On success with a
     * profile, it stores the licence data as fetchProfile does, with codetype instead of
     * trialstatus, and sends the update event. Result 13 is logged as already bound. MSG_DISMISS
     * is posted at the end whatever the outcome.
     */
    private void bindOrderToAccount() {
        if("".equals(this.orderId)) {
            return;
        }

        if(this.loadingDialog == null) {
            Context context = this.activity;
            if(context == null) {
                context = this.appContext;
            }

            this.loadingDialog = new LoadingDialog(context, "", false);
        }

        // Shown here and closed by the MSG_DISMISS posted at the end of the worker.
        this.loadingDialog.show();
        (new Thread() {
            public void run() {
                ApiParamsRequest params = new ApiParamsRequest(30000);
                BoundAccountParamEntity account = new BoundAccountParamEntity();
                account.username = AccountCheckHelper.this.accountSettings.getEmail();
                account.orderid = AccountCheckHelper.this.orderId;
                BoundAccountInfo info = (BoundAccountInfo)params.getPostResult(account, BoundAccountInfo.class);
                if(info != null && info.isSuccess()) {
                    if(info.profile != null) {
                        AccountConfig accountSettings = AccountConfig.getInstance();
                        AccountInfo pConfigStore = new AccountInfo();
                        BoundAccountInfo.Profile pProfile = info.profile;
                        pConfigStore.type = pProfile.licencetype;
                        pConfigStore.servertime = (long)pProfile.servertime * 1000L;
                        pConfigStore.expiretime = (long)pProfile.expiretime * 1000L;
                        pConfigStore.subscriptionid = pProfile.subscriptionid;
                        pConfigStore.codetype = pProfile.codetype;
                        accountSettings.updateServerInfo(pConfigStore);
                        LogUtils.logInfoTagged("Account\u00a0checker:", "update profile success");
                        PurchaseConfigStore pConfigStore1 = new PurchaseConfigStore();
                        pConfigStore1.setAccountTypeStatusTime(System.currentTimeMillis());
                    }

                    EventCenter.getInstance().sendEvent("com.jalnerel.mobilecare.event.account_manager_update");
                    LogUtils.logInfoTagged("Account\u00a0checker:", "bound success");
                } else if(info != null && info.result == 13) {
                    LogUtils.logInfoTagged("Account\u00a0checker:", "orderid has been bound");
                } else {
                    LogUtils.logInfoTagged("Account\u00a0checker:", "bound failed");
                }

                Message msg = Message.obtain();
                msg.what = AccountCheckHelper.this.MSG_DISMISS;
                msg.obj = "";
                AccountCheckHelper.this.handler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Without a stored SKU list, the purchase config is fetched on a worker and MSG_LOAD_SKU then
     * runs the queries on the main thread. Otherwise the queries start directly.
     */
    private void syncPurchases() {
        if(!this.hasSku()) {
            (new Thread() {
                public void run() {
                    PurchaseConfigHelper.getInstance().fetchConfig();
                    AccountCheckHelper.this.handler.sendEmptyMessage(AccountCheckHelper.this.MSG_LOAD_SKU);
                }
            }).start();
        } else {
            this.querySkusAndPurchases();
        }

    }

    /**
     * True only when no check has been tagged and the account is not type one. Because
     * checkAccount sets the tag first, this returns false once a check has started.
     */
    boolean shouldCheckAccount() {
        return !this.accountSettings.isCheckTag() && !this.accountSettings.isTypeOne();
    }

    /**
     * Used as the context for dialogs. When null, the application context is used instead.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Entry point: sets the guard and the check tag, connects billing, then syncs purchases. A
     * failed billing setup only clears the guard.
     */
    public void checkAccount() {
        LogUtils.logDebugTagged("account: AccountCheckHelper", "account check-- isChecking");
        if(this.checking) {
            return;
        }

        this.setChecking(true);
        // The tag is set before connecting, so shouldCheckAccount stays false even if setup then
        // fails.
        this.accountSettings.setCheckTag(true);
        this.billingManager.connect(new BillingSetupCallback() {
            public void onSetupFinished() {
                AccountCheckHelper.this.syncPurchases();
            }

            public void onSetupFailed(BillingError error, int responseCode, String message) {
                AccountCheckHelper.this.setChecking(false);
            }
        });
    }

    /**
     * Ends the billing connection and clears the guard so a later checkAccount can start again.
     */
    public void releaseChecker() {
        this.disconnectBilling();
        this.checking = false;
    }
}
