/*
 * Declares an empty final class that has no members.
 */
package com.jalnerel.mobilecare.framework.customview;

public final class CustomViewHelper {
}
