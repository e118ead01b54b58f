/*
 * Declares an empty final class that has no members.
 */
package com.jalnerel.mobilecare.framework.util;

public final class EmptyHolder {
}
