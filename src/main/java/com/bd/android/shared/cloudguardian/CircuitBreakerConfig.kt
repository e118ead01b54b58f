/*
 * Holds the settings a circuit breaker reads for each key: failures before tripping from CLOSED,
 * successes before closing again, and seconds to stay OPEN before HALF_OPEN. When enabled is
 * false, evaluation always reports the service alive. Instances come only from Builder, whose
 * setters return the builder for chaining.
 */
package com.bd.android.shared.cloudguardian

class CircuitBreakerConfig private constructor(
        val failureThreshold: Int,
        val successThreshold: Int,
        val periodOpenToHalfOpen: Int,
        val enabled: Boolean
) {
    data class Builder(
            private var failureThreshold: Int = 5,
            private var successThreshold: Int = 5,
            private var periodOpenToHalfOpen: Int = 30,
            private var enabled: Boolean = true
    ) {
        fun failureThreshold(failureThreshold: Int) = apply { this.failureThreshold = failureThreshold }
        fun successThreshold(successThreshold: Int) = apply { this.successThreshold = successThreshold }
        /**
         * Compared with elapsed whole seconds, not millis.
         */
        fun periodOpenToHalfOpen(periodOpenToHalfOpen: Int) = apply { this.periodOpenToHalfOpen = periodOpenToHalfOpen }
        fun enabled(enabled: Boolean) = apply { this.enabled = enabled }
        fun build() = CircuitBreakerConfig(failureThreshold, successThreshold, periodOpenToHalfOpen, enabled)
    }
}
