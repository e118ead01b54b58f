/*
 * Empty final class with no members and nothing to call.
 */
package com.jalnerel.mobilecare.clean.booster.deepsleep.ui.customeview;

public final class CustomViewPlaceholder {
}
