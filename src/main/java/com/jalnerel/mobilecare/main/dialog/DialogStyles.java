/*
 * Declares a final class with no members, so it carries no behavior.
 */
package com.jalnerel.mobilecare.main.dialog;

public final class DialogStyles {
}
