/*
 * Declares an empty final class that has no members.
 */
package com.jalnerel.mobilecare.slidemenu.privacy.helper;

public final class PrivacyConstants {}
