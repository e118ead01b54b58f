/*
 * Declares an empty final class with no members or behavior.
 */
package com.jalnerel.mobilecare.security.main;

public final class SecurityConstants {}
