/*
 * Declares an empty final class with no fields or methods.
 */
package com.jalnerel.mobilecare.main.helper;

public final class MainHelperUtil {
}
