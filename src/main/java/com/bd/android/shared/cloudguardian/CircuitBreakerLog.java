package com.bd.android.shared.cloudguardian;

/**
 * Log tag for the CloudGuardian circuit breaker.
 */
public final class CircuitBreakerLog {

    /**
     * The tag is private, so only code inside this class can use it.
     */
    @org.jetbrains.annotations.NonNls
    private static final String TAG = "CircuitBreaker";
}
