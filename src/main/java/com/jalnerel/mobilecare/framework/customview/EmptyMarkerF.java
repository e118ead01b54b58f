/*
 * Empty final class; no fields, methods or constructors are declared.
 */
package com.jalnerel.mobilecare.framework.customview;

public final class EmptyMarkerF {}
