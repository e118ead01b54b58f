/*
 * Declares an empty final class with no constants, fields or methods.
 */
package com.jalnerel.mobilecare.security.securityguard;

public final class SecurityAuditConstants {
}
