/*
 * A final class with no fields or methods.
 */
package com.jalnerel.mobilecare.clean.scan.ui;

public final class ScanFragmentConstants {
}
