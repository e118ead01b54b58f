package billing;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;

/**
 * Result of IabManager.queryPurchases: the acknowledged subscriptions.
 */
public interface PurchaseQueryCallback {
    void onQuerySuccess(ArrayList<Purchase> purchases);

    void onQueryFailed(BillingError error, int responseCode, String debugMessage);
}
