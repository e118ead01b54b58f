/*
 * Declares an empty final class with no members.
 */
package com.jalnerel.mobilecare.update;

public final class UpdateHelper {
}
