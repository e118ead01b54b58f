/*
 * Declares an empty final class with no fields or methods.
 */
package com.jalnerel.mobilecare.framework.customview;

public final class ReservedStubB {}
