/*
 * An empty final class with no fields or methods that cannot be subclassed.
 */
package com.jalnerel.mobilecare.slidemenu.privacy.helper;

public final class PrivacyHelperUtils {
}
