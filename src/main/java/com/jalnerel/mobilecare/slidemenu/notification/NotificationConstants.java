/*
 * Declares an empty final class with no members.
 */
package com.jalnerel.mobilecare.slidemenu.notification;

public final class NotificationConstants {
}
