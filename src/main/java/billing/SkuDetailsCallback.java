package billing;

import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;

/**
 * Result of IabManager.querySkuDetails.
 */
public interface SkuDetailsCallback {
    void onSkuDetailsLoaded(ArrayList<SkuDetails> skuDetailsList);

    void onSkuDetailsFailed(BillingError error, int responseCode, String debugMessage);
}
