/*
 * Empty final class with no fields, methods or constructors declared.
 */
package com.jalnerel.mobilecare.framework.customview;

public final class EmptyMarkerB {}
