package com.jalnerel.mobilecare.framework.permission;

import android.content.Intent;

/**
 * A screen that asks for runtime permissions through a PermissionHelper: BaseActivity and
 * BaseFragment. requestPermissions, shouldShowRequestPermissionRationale and startActivity are the
 * platform's own Activity/Fragment methods.
 */
public interface PermissionAware {

  /** Asks for the permissions that are not granted yet; the answer comes to onPermissionResult. */
  void onPermissionsCheck(String[] permissions, int requestCode);

  void checkPermission(String permission, int requestCode);

  boolean[] hasPermissions(String[] permissions);

  /** Explains why the permissions are needed; the callback tells the helper the user's choice. */
  void requestPermissionsWithRationale(String[] permissions, int requestCode, PermissionCallback callback);

  /**
   * Called when a permission was denied for good; onPositive of the callback opens the app's
   * settings, and the result is reported when the screen resumes.
   */
  void onPermissionDenied(String[] permissions, int requestCode, PermissionCallback callback);

  /**
   * @param requestType the code the screen asked with
   * @param results     whether each of permissions is granted
   */
  boolean onPermissionResult(int requestCode, String[] permissions, int requestType, boolean[] results);

  boolean shouldShowRequestPermissionRationale(String permission);

  void requestPermissions(String[] permissions, int requestCode);

  void startActivity(Intent intent);
}
