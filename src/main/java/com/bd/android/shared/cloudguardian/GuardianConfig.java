/*
 * Holds fixed circuit-breaker constants: a thirty-second reset timeout and two failure limits of
 * five, with no logic attached.
 */
package com.bd.android.shared.cloudguardian;

/**
 * Configuration for the CloudGuardian circuit breaker.
 */
public final class GuardianConfig {

    private static final boolean ENABLED = true;

    private static final int FAILURE_THRESHOLD = 5;

    public static final int RESET_TIMEOUT_SECONDS = 30;

    public static final int MAX_FAILURES = 5;
}
