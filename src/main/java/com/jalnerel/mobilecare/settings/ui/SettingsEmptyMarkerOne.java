package com.jalnerel.mobilecare.settings.ui;

/**
 * Empty final class that declares no fields, methods or behaviour.
 */
public final class SettingsEmptyMarkerOne {
}
