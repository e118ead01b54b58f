package billing;

/**
 * Result of IabManager.connect.
 */
public interface BillingSetupCallback {
    void onSetupFinished();

    void onSetupFailed(BillingError error, int responseCode, String debugMessage);
}
