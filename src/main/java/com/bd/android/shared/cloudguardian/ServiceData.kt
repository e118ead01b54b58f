package com.bd.android.shared.cloudguardian

/**
 * Service data container
 *
 * @property openStateTimestamp timestamp for the time when the state has become OPEN
 * @property failedRequests Ordered list of the failed requests
 * @property succeededRequests Ordered list of the timestamps of the succeeded requests
 * @property hasOngoingRequests Information about whether the server got asked in the last period
 */
internal data class ServiceData(var state: CircuitState,
                       var openStateTimestamp: Long = 0,
                       private val failedRequests: ArrayList<FailedRequestInfo> = ArrayList(),
                       private val succeededRequests: ArrayList<Long> = ArrayList(),
                       var hasOngoingRequests: Boolean = false) {

    /**
     * Returns the held list itself, so callers adding or removing entries change this object's
     * state; getSucceededRequests does the same.
     */
    fun getFailedRequests(): ArrayList<FailedRequestInfo> {
        return failedRequests
    }

    fun getSucceededRequests(): ArrayList<Long> {
        return succeededRequests
    }
}
