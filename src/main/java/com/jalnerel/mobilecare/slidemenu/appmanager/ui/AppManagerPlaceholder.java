/*
 * Declares an empty final class in the app manager UI package.
 */
package com.jalnerel.mobilecare.slidemenu.appmanager.ui;

public final class AppManagerPlaceholder {
}
