/*
 * A final class with no members.
 */
package com.jalnerel.mobilecare.security.websecurity;

public final class WebSecurityUtils {
}
