/*
 * Declares an empty final class with no members.
 */
package com.lantavia.scanner.server;

public final class ScanServerUtils {
}
