/*
 * Checks two permissions in order. For the first one missing, it shows a dialog whose OK button
 * opens the matching system settings screen for a result. The constructor writes the context,
 * request code and NotificationManager into static fields, so the static methods use whatever the
 * most recently built instance set. Before any instance exists, the context is null and the check
 * returns true. Write-settings access is checked first and returns early, so the notification
 * policy dialog appears only once write access is granted.
 */
package com.jalnerel.mobilecare.slidemenu.batterysaver.helper;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Button;

import com.jalnerel.mobilecare.framework.customview.MessageDialog;
import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.framework.util.LogUtils;

/**
 * Asks the user for the write-settings and notification policy permissions.
 */
public class NotificationPermissionHelper {
    private static Object context;

    private static int requestCode;

    private static NotificationManager notificationManager;

    public NotificationPermissionHelper(Object context, int requestCode) {
        this.context = context;
        this.requestCode = requestCode;
        notificationManager = (NotificationManager) AppEnvironment.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static int getRequestCode() {
        return requestCode;
    }

    public static boolean checkNotificationPermissions() {
        // Any context that is not an Activity, including null, skips both checks and reports true.
        if (context instanceof Activity) {
            final Activity activity = (Activity) context;
            int version = android.os.Build.VERSION.SDK_INT;
            // canWrite is checked against the application context, not the activity.
            if (!Settings.System.canWrite(AppEnvironment.getContext())) {
                showWriteSettingsDialog(activity);
                return false;
            }

            // Policy access is only required on N and later; on older versions only the
            // write-settings check applies.
            if (version >= Build.VERSION_CODES.N && !notificationManager.isNotificationPolicyAccessGranted()) {
                showNotificationAccessDialog(activity);
                return false;
            }
        }

        return true;
    }

    @TargetApi(23)
    public static void showNotificationAccessDialog(final Activity activity) {
        LogUtils.logError("not granted notification");
        final MessageDialog dialog = new MessageDialog(activity);
        dialog.setCancelable(true);
        dialog.setTitle(LanguageResourceLoader.getString("app_name"));
        String msg = LanguageResourceLoader.getString("notification_access_context");
        dialog.setMessageText(msg);
        // The negative slot carries the OK label and launches settings; the result comes back to
        // the activity's onActivityResult with the stored request code.
        dialog.setNegativeButton(LanguageResourceLoader.getString("ok"), new MessageDialog.OnButtonClickListener() {
            @Override
            public void onButtonClick(Button btn) {
                // startActivityForResult throws if no activity handles the intent, so this try
                // keeps the dialog's click from crashing.
                try {
                    Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                    activity.startActivityForResult(intent, getRequestCode());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        dialog.setPositiveButton(LanguageResourceLoader.getString("cancel"), new MessageDialog.OnButtonClickListener() {
            @Override
            public void onButtonClick(Button btn) {
                // Cancel here finishes the whole activity, so the screen cannot go on without
                // notification policy access. Cancel in the write-settings dialog only dismisses
                // it.
                activity.finish();
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @TargetApi(23)
    private static void showWriteSettingsDialog(final Activity activity) {
        final MessageDialog dialog = new MessageDialog(activity);
        dialog.setCancelable(true);
        dialog.setTitle(LanguageResourceLoader.getString("app_name"));
        String msg = LanguageResourceLoader.getString("notification_access_write_settings_context");
        dialog.setMessageText(msg);
        dialog.setNegativeButton(LanguageResourceLoader.getString("ok"), new MessageDialog.OnButtonClickListener() {
            @Override
            public void onButtonClick(Button btn) {
                LogUtils.logError("Setting not permission");
                Intent manageIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The package: URI opens the write-settings screen for this app rather than the
                // general list.
                manageIntent.setData(Uri.parse("package:" + AppEnvironment.PACKAGE_NAME));
                // This launch has no try block, unlike the one in the notification access dialog.
                activity.startActivityForResult(manageIntent, getRequestCode());
            }
        });

        dialog.setPositiveButton(LanguageResourceLoader.getString("cancel"), new MessageDialog.OnButtonClickListener() {
            @Override
            public void onButtonClick(Button btn) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }
}
