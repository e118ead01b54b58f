/*
 * Declares a final class with no fields, methods or constructors.
 */
package com.jalnerel.mobilecare.clean.scan.model;

public final class ScanModelConstants {

}
