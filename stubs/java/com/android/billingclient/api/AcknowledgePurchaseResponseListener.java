/* Stand-in for Play Billing's AcknowledgePurchaseResponseListener (see BillingClient). */
package com.android.billingclient.api;


public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
