package com.jalnerel.mobilecare.framework.permission;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.jalnerel.mobilecare.framework.util.AppEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs a screen's permission requests: asks only for what is missing, lets the screen explain
 * first when the platform says so, and reports each permission's state to onPermissionResult.
 */
public class PermissionHelper {

  private final PermissionAware owner;

  /** The request whose platform dialog is up. */
  private String[] pendingPermissions;
  private int pendingCode;

  /** The request whose user went to the app's settings; reported on resume. */
  private String[] settingsPermissions;
  private int settingsCode;

  public PermissionHelper(PermissionAware owner) {
    this.owner = owner;
  }

  public boolean[] hasPermissions(String[] permissions) {
    boolean[] results = new boolean[permissions.length];
    for (int i = 0; i < permissions.length; i++) {
      results[i] = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(
          AppEnvironment.getContext(), permissions[i]) == PackageManager.PERMISSION_GRANTED;
    }
    return results;
  }

  public void checkPermission(String permission, int requestCode) {
    requestPermissions(new String[]{permission}, requestCode);
  }

  public void requestPermissions(final String[] permissions, final int requestCode) {
    // Screens check again in onResume; a request whose dialog is still up is not asked twice.
    if (pendingPermissions != null || settingsPermissions != null) {
      return;
    }
    final List<String> missing = new ArrayList<>();
    boolean explain = false;
    boolean[] results = hasPermissions(permissions);
    for (int i = 0; i < permissions.length; i++) {
      if (!results[i]) {
        missing.add(permissions[i]);
        explain |= owner.shouldShowRequestPermissionRationale(permissions[i]);
      }
    }
    if (missing.isEmpty()) {
      owner.onPermissionResult(requestCode, permissions, requestCode, results);
    } else if (explain) {
      pendingPermissions = permissions;
      pendingCode = requestCode;
      owner.requestPermissionsWithRationale(permissions, requestCode, new PermissionCallback() {
        @Override
        public void onPositive() {
          ask(permissions, missing, requestCode);
        }

        @Override
        public void onNegative() {
          pendingPermissions = null;
          report(permissions, requestCode);
        }
      });
    } else {
      ask(permissions, missing, requestCode);
    }
  }

  private void ask(String[] permissions, List<String> missing, int requestCode) {
    pendingPermissions = permissions;
    pendingCode = requestCode;
    owner.requestPermissions(missing.toArray(new String[0]), requestCode);
  }

  public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
    if (pendingPermissions == null || requestCode != pendingCode) {
      return;
    }
    final String[] asked = pendingPermissions;
    pendingPermissions = null;
    for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
      // Denied and no rationale to show any more: the platform will not ask again.
      if (grantResults[i] != PackageManager.PERMISSION_GRANTED
          && !owner.shouldShowRequestPermissionRationale(permissions[i])) {
        owner.onPermissionDenied(asked, requestCode, new PermissionCallback() {
          @Override
          public void onPositive() {
            settingsPermissions = asked;
            settingsCode = requestCode;
            owner.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", AppEnvironment.getContext().getPackageName(), null)));
          }

          @Override
          public void onNegative() {
            report(asked, requestCode);
          }
        });
        return;
      }
    }
    report(asked, requestCode);
  }

  public void onResume() {
    if (settingsPermissions != null) {
      String[] permissions = settingsPermissions;
      settingsPermissions = null;
      report(permissions, settingsCode);
    }
  }

  private void report(String[] permissions, int requestCode) {
    owner.onPermissionResult(requestCode, permissions, requestCode, hasPermissions(permissions));
  }
}
