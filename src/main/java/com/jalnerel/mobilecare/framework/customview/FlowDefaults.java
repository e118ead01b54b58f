/*
 * Declares a final class with no fields or methods, so it cannot be subclassed.
 */
package com.jalnerel.mobilecare.framework.customview;

public final class FlowDefaults {
}
