/*
 * Declares an empty, final class with no members.
 */
package com.jalnerel.mobilecare.main.dialog;

public final class RecommendDialogUtil {
}
