/*
 * Declares a final class with no members, so it holds no state or behavior.
 */
package com.lantavia.scanner;

public final class ScanUtils2 {
}
