/*
 * Declares an empty final class that holds no constants or members.
 */
package com.jalnerel.mobilecare.security.paymentsecurity.helper;

public final class WifiSecurityConstants {
}
