/*
 * Defines three states, CLOSED, OPEN and HALF_OPEN, with no behavior attached.
 */
package com.bd.android.shared.cloudguardian;

public enum CircuitState {
    CLOSED, OPEN, HALF_OPEN
}
