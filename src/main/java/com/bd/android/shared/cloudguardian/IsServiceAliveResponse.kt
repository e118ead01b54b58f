package com.bd.android.shared.cloudguardian

/**
 * Represents the response to be expected when asking to know if the service is alive or not
 *
 * @param isServiceAlive Boolean which shows if the service is alive
 * @param lastResponse may contain a code and/or a message received (can also be null) if known
 */
data class IsServiceAliveResponse(private val isServiceAlive: Boolean, private val lastResponse: Pair<Int?, String?>?) {
    /**
     * Null when no response is known; either element may be null when only a code or a message
     * arrived.
     */
    fun getResponse(): Pair<Int?, String?>? {
        return lastResponse
    }

    fun isAlive(): Boolean {
        return isServiceAlive
    }
}
