package com.bd.android.shared.cloudguardian

import com.bd.android.shared.SharedUtils
import com.google.gson.Gson
import com.google.gson.JsonObject
import org.greenrobot.eventbus.EventBus
import org.joda.time.DateTime
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.jvm.JvmStatic

/**
 * Per-key state machine: CLOSED -> OPEN after enough failures, OPEN -> HALF_OPEN after a timeout,
 * HALF_OPEN -> CLOSED after enough successes.
 */
class CircuitBreaker {

    private val states = ConcurrentHashMap<String, ServiceData>()
    private val configs = ConcurrentHashMap<String, CircuitBreakerConfig>()

    /**
     *
     * Registers a service with a [CircuitBreakerConfig].
     * If no config is provided, default values are used.
     * @param service - the service name to be registered.
     * @param config - optional custom [CircuitBreakerConfig]. If omitted, uses the default config.
     */
    @Synchronized
    fun configure(service: String, method: String?, config: CircuitBreakerConfig = CircuitBreakerConfig.Builder().build()) {
        val key = buildKey(service, method)
        configs[key] = config
        // Reconfiguring resets the key to CLOSED and drops its recorded failures and successes.
        states[key] = ServiceData(state = CircuitState.CLOSED)
    }

    /**
     *
     * Logs an failed api call notice.
     * @param service - the name of the service to be checked.
     * @param timestamp - the time at which the request was initiated, in millis.
     * @param error - an optional text description for the failed request.
     * @param errorCode - an optional error code for the failed request.
     * @param httpErrorCode - an optional Http error code for the failed request.
     */
    @Synchronized
    fun recordFailure(service: String, method: String, timestamp: Long, error: String? = null, errorCode: Int? = null, httpErrorCode: Int? = null) {
        val key = buildKey(service, method)
        // Keys never configured are ignored here; evaluate configures them on first use.
        val serviceFailureData = states[key] ?: return

        // Any failure resets the success count, so closing needs consecutive successes.
        serviceFailureData.getSucceededRequests().clear()
        serviceFailureData.getFailedRequests().add(FailedRequestInfo(timestamp, error, errorCode, httpErrorCode))

        if (shouldTrip(serviceFailureData, key)) {
            SharedUtils.logInfo("CircuitBreaker", "Transition for service $key: ${if (serviceFailureData.isHalfOpen()) "HALF_OPEN" else "CLOSED"} -> OPEN")
            if (serviceFailureData.isHalfOpen()) {
                // The newest failure is kept so throttled callers still get its error response.
                serviceFailureData.getFailedRequests().retainLastElement() // in half open we keep just the last element
            }
            serviceFailureData.state = CircuitState.OPEN
            // This request timestamp is later compared with the current epoch millis, so callers
            // must pass epoch millis.
            serviceFailureData.openStateTimestamp = timestamp
            // Clears the probe flag so a new probe can go out after the next timeout.
            serviceFailureData.hasOngoingRequests = false
            EventBus.getDefault().post(CircuitBreakerEvent(throttling = true, service, buildErrorEvents(key)))
        }
        states[key] = serviceFailureData
    }

    /**
     *
     * Logs a successful api call notice.
     * @param service - the name of the service to be checked.
     * @param timestamp - the time at which the request was initiated, in millis.
     */
    @Synchronized
    fun recordSuccess(service: String, method: String, timestamp: Long) {
        val key = buildKey(service, method)
        // Successes while CLOSED are not counted.
        if (states[key]?.state == CircuitState.CLOSED) return

        states[key]?.getSucceededRequests()?.add(timestamp)
        states[key]?.hasOngoingRequests = false // After receiving a response, we can make other requests in HALF_OPEN state.

        transitionToClosed(key)
    }

    /**
     *
     * Checks if the service is alive or if it should be throttled.
     * @param service - the name of the service to be checked.
     * @return an [IsServiceAliveResponse] to the caller.
     */

    @Synchronized
    fun evaluate(service: String, method: String?): IsServiceAliveResponse {
        val key = buildKey(service, method)

        // A disabled key always passes, and its state is left untouched.
        if (configs[key]?.enabled == false) return IsServiceAliveResponse(isServiceAlive = true, lastResponse = null)
        if (configs.containsKey(key).not()) configure(service, method) // default values if not configured

        val serviceData = states[key]

        // Only one probe request is allowed in HALF_OPEN; others get the last failure's response
        // until it reports back.
        if (serviceData?.state == CircuitState.HALF_OPEN && serviceData.hasOngoingRequests)
            return IsServiceAliveResponse(isServiceAlive = false, lastResponse = buildErrorResponse(key))

        if (serviceData?.state == CircuitState.OPEN && isOpenTimeoutElapsed(key)) {
            SharedUtils.logInfo("CircuitBreaker", "Transition for service $service: OPEN -> HALF_OPEN")
            serviceData.state = CircuitState.HALF_OPEN
            serviceData.openStateTimestamp = 0L
        }

        if (states[key]?.state == CircuitState.HALF_OPEN)
            // This caller becomes the probe.
            states[key]?.hasOngoingRequests = true

        val isOpen = states[key]?.state == CircuitState.OPEN

        return IsServiceAliveResponse(isServiceAlive = !isOpen, lastResponse = if (isOpen) buildErrorResponse(key) else null)
    }

    private fun hasEnoughSuccesses(service: String): Boolean {
        val lastSuccesses = states[service]?.getSucceededRequests()?.size ?: 0
        val threshold = configs[service]?.successThreshold ?: 5
        return lastSuccesses >= threshold
    }

    private fun transitionToClosed(service: String) {
        if (hasEnoughSuccesses(service)) {
            SharedUtils.logInfo("CircuitBreaker", "Transition for service $service: HALF_OPEN -> CLOSED")
            states[service]?.state = CircuitState.CLOSED
            states[service]?.getFailedRequests()?.clear()
            // Like the OPEN event, this one carries the service name, the key before the last dot.
            EventBus.getDefault().post(CircuitBreakerEvent(throttling = false, extractService(service)))
        }
    }

    /**
     * Keeps only the newest element; does nothing on an empty list.
     */
    private fun <T> ArrayList<T>.retainLastElement() {
        if (isEmpty()) {
            return
        }
        val lastElement = this[size - 1]
        clear()
        add(lastElement)
    }

    private fun buildErrorEvents(service: String): List<JsonObject>? {
        val errors = states[service]?.getFailedRequests()?.toList() ?: return emptyList()

        val gson = Gson()

        return errors.mapNotNull { errorInfo ->
            try {
                gson.toJsonTree(ErrorItem(
                    method = extractService(service),
                    field = errorKey(errorInfo.httpErrorCode),
                    value = describeError(errorInfo.httpErrorCode, errorInfo.error, errorInfo.errorCode))
                ).asJsonObject
            } catch (e: IllegalStateException) {
                null
            }
        }
    }

    private fun <T> T?.firstNonNull(other: T): T {
        return this ?: other
    }

    private fun errorKey(httpErrorCode: Int?): String {
        return if (httpErrorCode == null) "error.code" else "error"
    }

    private fun buildErrorResponse(service: String): Pair<Int, String?> {
        // With no recorded failure, the response is (200, null).
        val errorData = states[service]?.getFailedRequests()?.lastOrNull() ?: return Pair(200, null)

        return if (errorData.httpErrorCode != null) {
            // With an HTTP code, the body is {"error": text}; otherwise the status is 200 and the
            // raw text is returned.
            val body = if (errorData.error != null) Gson().toJson(ErrorResponse(errorData.error)) else null
            Pair(errorData.httpErrorCode, body)
        } else
            Pair(200, errorData.error)
    }

    /**
     * "a.b.c" gives "a.b"; with no dot, the whole string is returned.
     */
    private fun extractService(service: String) = service.substringBeforeLast(".")

    private fun extractMethod(service: String) = service.substringAfterLast(".")

    private fun openedAtMillis(service: String) = states[service]?.openStateTimestamp ?: 0

    companion object {

        const val DEFAULT_ERROR_MESSAGE = "Unknown error"

        @JvmStatic
        fun sharedInstance(): CircuitBreaker = instance
                ?: throw RuntimeException("CircuitBreaker was not initialized!")

        @JvmStatic
        fun initialize() {
            instance = CircuitBreaker()
        }

        private var instance: CircuitBreaker? = null

    }

    private fun buildKey(service: String, method: String?): String {
        // A null or empty method maps to the bare service, so both share one key.
        return if (!method.isNullOrEmpty()) "$service.$method" else service
    }

    private fun describeError(httpErrorCode: Int?, error: String?, errorCode: Int?): String {
        return if (httpErrorCode == null)
            // Without an HTTP code, the numeric code is used, e.g. 42 -> "42".
            errorCode.firstNonNull(DEFAULT_ERROR_MESSAGE).toString()
        else
            error.firstNonNull(DEFAULT_ERROR_MESSAGE)
    }

    private fun ServiceData.isHalfOpen() = this.state == CircuitState.HALF_OPEN

    private fun isOpenTimeoutElapsed(service: String): Boolean {
        val diff = DateTime.now().millis - openedAtMillis(service)
        // toSeconds truncates: 29999 ms counts as 29 s, which is under the default 30.
        val diffInSeconds = TimeUnit.MILLISECONDS.toSeconds(diff)
        val configTimeout = configs[service]?.periodOpenToHalfOpen ?: 30
        return diffInSeconds >= configTimeout
    }

    private fun shouldTrip(data: ServiceData, service: String): Boolean {
        // Trips at failureThreshold failures in CLOSED, 5 by default; failures have no time window
        // and clear only on closing or reconfiguring.
        if (data.state == CircuitState.CLOSED && data.getFailedRequests().size >= (configs[service]?.failureThreshold
                        ?: 5)) {
            return true
        }

        // Any failure in HALF_OPEN reopens; failures while OPEN are only appended.
        return data.state == CircuitState.HALF_OPEN
    }
}
