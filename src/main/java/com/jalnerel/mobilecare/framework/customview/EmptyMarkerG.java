/*
 * Empty final class carrying no members and no behavior.
 */
package com.jalnerel.mobilecare.framework.customview;

public final class EmptyMarkerG {}
