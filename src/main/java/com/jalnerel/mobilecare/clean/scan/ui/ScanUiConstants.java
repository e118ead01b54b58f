package com.jalnerel.mobilecare.clean.scan.ui;

/**
 * Has no members, and being final it cannot be subclassed.
 */
public final class ScanUiConstants {
}
