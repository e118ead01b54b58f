package com.jalnerel.mobilecare.framework.permission;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * The permission sets the screens ask for.
 */
public class PermissionChecker {

  public static String[] getStoragePermissions() {
    return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
  }

  /** What the privacy locker needs: reading and writing its files on storage. */
  public static String[] getRequiredPermissions() {
    return getStoragePermissions();
  }

  public static String[] getAccountPermissions() {
    return new String[]{Manifest.permission.GET_ACCOUNTS};
  }

  public static boolean hasOverlayPermission(Context context) {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
  }
}
