/*
 * Wraps one Google Play BillingClient for subscriptions. connect builds and starts the client, and
 * setupListener reports readiness to the BillingSetupCallback once subscriptions are confirmed
 * supported. launchBillingFlow stores a BillingCallback that purchasesListener later drives
 * through handlePurchases, which acknowledges new purchases before reporting success.
 * queryPurchases and querySkuDetails run asynchronous subscription queries whose results go to the
 * caller's callbacks. connect has to run first, since the other calls use billingClient directly.
 */
package com.jalnerel.mobilecare.account.helper;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.jalnerel.mobilecare.MobileCare;
import com.jalnerel.mobilecare.framework.util.LogUtils;

import billing.BillingCallback;
import billing.BillingError;
import billing.BillingSetupCallback;
import billing.PurchaseQueryCallback;
import billing.SkuDetailsCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IabManager {
    /**
     * volatile lets the unlocked null check in getInstance see a fully built instance.
     */
    private static volatile IabManager instance;
    private static final Object lock = new Object();

    private BillingClient billingClient;
    private BillingClient.Builder clientBuilder;
    /**
     * Set only by setupListener, from the setup outcome or a reconnect attempt; connect reads it
     * to decide whether to rebuild the client.
     */
    private boolean ready = false;
    /**
     * Replaced on each connect call; setupListener reports to whichever callback was stored last.
     */
    private BillingSetupCallback callback;
    /**
     * Set by launchBillingFlow and used by the purchase and acknowledge handlers, which stay
     * silent while it is null.
     */
    private BillingCallback purchaseCallback;


    /**
     * The fixed subscription product ids passed to querySkuDetails; the list cannot be modified.
     */
    private static final List<String> skuList = Collections.unmodifiableList(new ArrayList<String>() {{
        add("amc1_1");
        add("amc1_3");
    }});
    private final String tag = "IABMANAGER";


    /**
     * Returns true only when a connection attempt was started: false when there is no client, when
     * the client is already ready, or when startConnection throws. The outcome of the attempt
     * arrives later in setupListener.
     */
    private boolean startConnection() {
        if (billingClient != null && !billingClient.isReady()) {
            try {
                LogUtils.logDebugTagged(tag, "BillingClient: Start connection...");
                billingClient.startConnection(setupListener);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    public static IabManager getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new IabManager();
                }
            }
        }
        return instance;
    }

    /**
     * When handle is false, as for acknowledgements started from a purchase query, nothing is
     * reported either way. With handle true, an OK result reports the purchase as a success, and
     * any other code reports ACKNOWLEDGE_ERROR with that code.
     */
    private void handleAcknowledge(boolean handle, Purchase purchase, BillingResult billingResult) {
        boolean success = false;

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            if (handle && purchaseCallback != null) {
                purchaseCallback.onPurchaseSuccess(purchase);
            }
            success = true;
        }

        if (!success && handle) {
            if (purchaseCallback != null) {
                purchaseCallback.onPurchaseFailed(BillingError.ACKNOWLEDGE_ERROR,
                        billingResult.getResponseCode(), billingResult.getDebugMessage());
            }
        }
    }

    /**
     * Only the first purchase in the list is looked at.
     */
    private void handlePurchases(BillingResult billingResult, List purchases) {

        //获取返回码
        int responseCode = billingResult.getResponseCode();
        String error = billingResult.getDebugMessage();
        LogUtils.logDebugTagged(tag, String.format("onPurchasesUpdated: %s %s", responseCode, error));
        boolean success = false;

        if (responseCode == BillingClient.BillingResponseCode.OK) {
            if (purchases != null && purchases.size() > 0) {
                Purchase purchase = (Purchase) purchases.get(0);

                if (purchase != null) {
                    // A new purchase is acknowledged first, and success is then reported from
                    // handleAcknowledge; a purchase already acknowledged is reported at once.
                    if (!purchase.isAcknowledged()) {
                        acknowledgePurchase(purchase, true);
                    } else if (purchaseCallback != null) {
                        purchaseCallback.onPurchaseSuccess(purchase);
                    }
                    File f = LogUtils.getLogFile("purchase.log", false);
                    LogUtils.appendLog("onIabPurchaseFinished--- order_id = " + purchase.getOrderId() + ",json - " + purchase.getOriginalJson(), f);

                    // success is set even while the acknowledgement is pending, so an
                    // acknowledgement failure is reported only by handleAcknowledge, not here.
                    success = true;
                }
            }
        }

        // Covers a non-OK code, such as a user cancel, as well as an OK code with an empty list or
        // a null first entry; all of these report PURCHASE_ERROR with the raw response code.
        if (!success) {
            if (purchaseCallback != null) {
                purchaseCallback.onPurchaseFailed(BillingError.PURCHASE_ERROR, responseCode, error);
            }
        }
    }

    /**
     * Collects acknowledged purchases; at the first unacknowledged one it starts a silent
     * acknowledgement and returns without calling either callback. Example: for [acknowledged A,
     * unacknowledged B, acknowledged C] it adds A, acknowledges B, never reaches C and reports
     * nothing.
     */
    private void handlePurchaseHistory(PurchaseQueryCallback queryCallback, BillingResult billingResult,
                                       List purchasesList) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            ArrayList<Purchase> list = new ArrayList<>();
            for (Purchase purchase : (List<Purchase>) purchasesList) {
                if (purchase.isAcknowledged()) {
                    list.add(purchase);
                }
                if (!purchase.isAcknowledged()) {
                    acknowledgePurchase(purchase, false);
                    return;
                }

            }
            queryCallback.onQuerySuccess(list);
        } else {
            queryCallback.onQueryFailed(BillingError.QUERY_ORDER_ERROR, billingResult.getResponseCode(), billingResult.getDebugMessage());
        }
    }

    /**
     * An OK result with no details counts as failure: the debug message is logged and QUERY_ERROR
     * is reported, just as for a non-OK code.
     */
    private void handleSkuDetails(SkuDetailsCallback skuCallback, BillingResult billingResult, List details) {
        boolean success = false;

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            if (details != null && details.size() > 0) {
                skuCallback.onSkuDetailsLoaded(new ArrayList<>(details));
                success = true;
            } else {
                LogUtils.logErrorTagged(tag, billingResult.getDebugMessage());
            }
        }

        if (!success) {
            skuCallback.onSkuDetailsFailed(BillingError.QUERY_ERROR, billingResult.getResponseCode(), billingResult.getDebugMessage());
        }
    }

    /**
     * Writes the pair to the info log and appends it to purchase.log, then logs whether the append
     * worked.
     */
    private void logResult(String result, String id) {
        LogUtils.logInfo(result + "," + id);
        File f = LogUtils.getLogFile("purchase.log", false);
        if (LogUtils.appendLog(result + ": " + id, f)) {
            LogUtils.logInfo("Success will log to file");
        } else {
            LogUtils.logInfo("Save log to file failed");
        }
    }

    /**
     * Needs a built client; the outcome goes to handleAcknowledge, where handle decides whether
     * purchaseCallback hears about it.
     */
    public void acknowledgePurchase(Purchase purchase, boolean handle) {
        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                billingResult -> handleAcknowledge(handle, purchase, billingResult)
        );

    }

    /**
     * Readiness needs both a successful setup and support for the subscriptions feature; otherwise
     * ready stays false and INIT_ERROR goes to the stored setup callback.
     */
    BillingClientStateListener setupListener = new BillingClientStateListener() {
        @Override
        public void onBillingSetupFinished(@NonNull BillingResult billingResult) {

            int responseCode = billingResult.getResponseCode();
            String debugMessage = billingResult.getDebugMessage();
            LogUtils.logDebugTagged(tag, "onBillingSetupFinished: " + responseCode + " " + debugMessage);

            if (responseCode == BillingClient.BillingResponseCode.OK) {

                // Check whether subscriptions are supported.
                int querySupported = billingClient.isFeatureSupported("subscriptions").getResponseCode();

                if (querySupported == BillingClient.BillingResponseCode.OK) {
                    ready = true;
                    callback.onSetupFinished();
                } else {
                    // Subscriptions are not supported.
                    ready = false;
                    callback.onSetupFailed(BillingError.INIT_ERROR, billingResult.getResponseCode(), billingResult.getDebugMessage());
                }
            } else {
                // Billing setup failed.
                ready = false;
                callback.onSetupFailed(BillingError.INIT_ERROR, billingResult.getResponseCode(), billingResult.getDebugMessage());
            }
        }

        @Override
        public void onBillingServiceDisconnected() {
            ready = false;

            // ready takes the return of startConnection, which is true as soon as a reconnect has
            // started; the setup result then sets it again.
            ready = startConnection();
        }
    };


    /**
     * Closes only a ready client and leaves ready unchanged, so connect still relies on
     * billingClient.isReady to decide whether to rebuild.
     */
    public void endConnection() {
        if (billingClient != null && billingClient.isReady()) {
            LogUtils.logDebugTagged(tag, "BillingClient can only be used once -- closing connection");
            billingClient.endConnection();
        }
    }

    /**
     * Reports success at once only when ready is set, a client and a builder both exist and the
     * client reports ready; otherwise it builds a new client, and the callback hears from
     * setupListener later.
     */
    public void connect(BillingSetupCallback callback) {
        this.callback = callback;

        if (!ready || billingClient == null || !billingClient.isReady() || clientBuilder == null) {

            if (clientBuilder == null) {
                // The builder is created once with purchasesListener and reused for every rebuilt
                // client.
                clientBuilder = BillingClient.newBuilder(MobileCare.getInstance())
                        .setListener(purchasesListener);
            }
            clientBuilder.enablePendingPurchases();

            billingClient = clientBuilder.build();

            startConnection();
        } else {
            if (this.callback != null) {
                this.callback.onSetupFinished();
            }
        }

    }

    /**
     * Every purchase update from the client goes through handlePurchases.
     */
    PurchasesUpdatedListener purchasesListener = (billingResult, purchases) -> handlePurchases(billingResult, purchases);


    /**
     * The callback is stored before launching, since results arrive later through
     * purchasesListener. If the client is not ready, a reconnect is started, but the flow is
     * launched at once without waiting for it; the returned result is only logged.
     */
    public void launchBillingFlow(Activity activity, SkuDetails skuDetails, BillingCallback callback) {
        purchaseCallback = callback;

        if (billingClient != null && !billingClient.isReady()) {
            LogUtils.logErrorTagged(tag, "launchBillingFlow: BillingClient is not ready");
            startConnection();
        }

        BillingFlowParams.Builder flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails);

        BillingResult responseCode = billingClient.launchBillingFlow(activity, flowParams.build());

        LogUtils.logDebugTagged(tag, "launchBillingFlow: BillingResponse " + responseCode.getResponseCode() + " " + responseCode.getDebugMessage());
    }

    /**
     * Asks for subscription purchases only; results go through handlePurchaseHistory.
     */
    public void queryPurchases(PurchaseQueryCallback queryCallback) {
        QueryPurchasesParams queryPurchaseHistoryParams =
                QueryPurchasesParams.newBuilder()
                        .setProductType("subs")
                        .build();

        billingClient.queryPurchasesAsync(queryPurchaseHistoryParams,
                (billingResult, purchasesList) -> handlePurchaseHistory(queryCallback, billingResult, purchasesList)
        );

    }

    /**
     * Requests details for the two ids in skuList as subscriptions; results go through
     * handleSkuDetails.
     */
    public void querySkuDetails(SkuDetailsCallback skuDetailsResponseListener) {

        SkuDetailsParams.Builder c = SkuDetailsParams.newBuilder()
                .setType("subs")
                .setSkusList(skuList);


        billingClient.querySkuDetailsAsync(c.build(), (billingResult, skuDetailsList) -> handleSkuDetails(skuDetailsResponseListener, billingResult, skuDetailsList)
        );


    }
}
