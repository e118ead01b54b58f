package billing;

import com.android.billingclient.api.Purchase;

/**
 * Result of IabManager.launchBillingFlow.
 */
public interface BillingCallback {
    void onPurchaseSuccess(Purchase purchase);

    void onPurchaseFailed(BillingError error, int responseCode, String debugMessage);
}
