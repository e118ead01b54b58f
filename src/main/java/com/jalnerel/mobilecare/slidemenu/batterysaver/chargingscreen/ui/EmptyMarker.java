/*
 * Declares an empty final class with no members.
 */
package com.jalnerel.mobilecare.slidemenu.batterysaver.chargingscreen.ui;

public final class EmptyMarker {
}
