/*
 * Declares an empty final class that has no members or behaviour.
 */
package com.jalnerel.mobilecare.slidemenu.batterysaver.ui;

public final class BatteryUiEmptyB {
}
