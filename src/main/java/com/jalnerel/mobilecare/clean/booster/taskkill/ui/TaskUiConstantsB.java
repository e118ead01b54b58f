/*
 * Declares an empty final class with no fields or methods.
 */
package com.jalnerel.mobilecare.clean.booster.taskkill.ui;

public final class TaskUiConstantsB {
}
