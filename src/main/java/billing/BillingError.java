package billing;

/**
 * The step of a Play Billing call that failed, as IabManager reports it.
 */
public enum BillingError {
    INIT_ERROR,
    QUERY_ERROR,
    QUERY_ORDER_ERROR,
    PURCHASE_ERROR,
    ACKNOWLEDGE_ERROR
}
