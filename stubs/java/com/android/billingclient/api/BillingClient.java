/*
 * Stand-in for Google Play Billing's client (com.android.billingclient:billing 5.x). Play billing is
 * a store service that is not rebuilt here: this client answers "unpaid". It connects, owns no
 * purchase and has no product details; only a test's own call to setTestStore gives it products
 * and the purchase that the next billing flow completes.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
    }

    private static final List<SkuDetails> storeSkus = new ArrayList<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static Purchase nextPurchase;

    /** Test hook: the products the store offers and the purchase the next billing flow completes (null: none). */
    public static synchronized void setTestStore(List<SkuDetails> skus, Purchase purchase) {
        storeSkus.clear();
        owned.clear();
        if (skus != null) {
            storeSkus.addAll(skus);
        }
        nextPurchase = purchase;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        handler.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(BillingResult.of(BillingResponseCode.OK, ""));
        });
    }

    public void endConnection() {
        ready = false;
    }

    public BillingResult isFeatureSupported(String feature) {
        return BillingResult.of(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED, "");
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return BillingResult.of(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
        }
        final Purchase purchase;
        synchronized (BillingClient.class) {
            purchase = nextPurchase != null && nextPurchase.getSkus().contains(params.skuDetails.getSku()) ? nextPurchase : null;
            nextPurchase = null;
            if (purchase != null) {
                owned.add(purchase);
            }
        }
        handler.post(() -> {
            if (purchase != null) {
                listener.onPurchasesUpdated(BillingResult.of(BillingResponseCode.OK, ""), Collections.singletonList(purchase));
            } else {
                listener.onPurchasesUpdated(BillingResult.of(BillingResponseCode.BILLING_UNAVAILABLE, "no store"), null);
            }
        });
        return BillingResult.of(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        int code = BillingResponseCode.ITEM_UNAVAILABLE;
        synchronized (BillingClient.class) {
            for (Purchase p : owned) {
                if (p.getPurchaseToken().equals(params.purchaseToken)) {
                    p.acknowledged = true;
                    code = BillingResponseCode.OK;
                }
            }
        }
        final int result = code;
        handler.post(() -> responseListener.onAcknowledgePurchaseResponse(BillingResult.of(result, "")));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        final List<Purchase> list;
        synchronized (BillingClient.class) {
            list = new ArrayList<>(owned);
        }
        handler.post(() -> responseListener.onQueryPurchasesResponse(
                BillingResult.of(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED, ""), list));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> list = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (SkuDetails d : storeSkus) {
                if (params.skus.contains(d.getSku())) {
                    list.add(d);
                }
            }
        }
        handler.post(() -> responseListener.onSkuDetailsResponse(
                BillingResult.of(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED, ""), list));
    }
}
