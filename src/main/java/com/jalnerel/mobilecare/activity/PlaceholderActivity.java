/*
 * An empty final class with no members, fields or behavior.
 */
package com.jalnerel.mobilecare.activity;

public final class PlaceholderActivity {}
