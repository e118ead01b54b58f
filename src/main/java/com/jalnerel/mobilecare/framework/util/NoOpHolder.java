/*
 * Declares a final class with no fields, methods or behaviour.
 */
package com.jalnerel.mobilecare.framework.util;

public final class NoOpHolder {
}
