package com.jalnerel.mobilecare.framework.permission;

/**
 * The user's answer to a permission rationale dialog.
 */
public interface PermissionCallback {

  void onPositive();

  void onNegative();
}
