package com.jalnerel.mobilecare.framework.util;

import android.util.Patterns;

/**
 * Checks of what the user types: e-mail addresses and phone numbers.
 */
public final class InputValidator {

    private InputValidator() {
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    /** Digits (3 to 20, spaces and dashes aside), with an optional leading "+". */
    public static boolean isValidPhoneNumber(String number) {
        String normalized = MediaHelper.normalizePhoneNumber(number);
        return normalized != null && normalized.matches("\\+?\\d{3,20}");
    }
}
