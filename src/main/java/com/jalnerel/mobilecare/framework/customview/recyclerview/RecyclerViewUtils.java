/*
 * Declares a final class with no declared fields or methods.
 */
package com.jalnerel.mobilecare.framework.customview.recyclerview;

public final class RecyclerViewUtils {
}
