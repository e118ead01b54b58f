/*
 * An empty final class that declares no constants or members.
 */
package com.jalnerel.mobilecare.framework.helper;

public final class HelperConstants {
}
