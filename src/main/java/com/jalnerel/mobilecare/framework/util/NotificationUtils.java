package com.jalnerel.mobilecare.framework.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import com.jalnerel.mobilecare.slidemenu.notification.ui.NotifyGuideActivity;

import java.util.List;

/**
 * Overlay and notification-access permissions, and the launcher's apps.
 */
public final class NotificationUtils {

    private NotificationUtils() {
    }

    /** Whether the app may draw over other apps (needed for its system alert windows). */
    public static boolean canDrawOverlays(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    /** Whether the user let the app read notifications (its notification listener). */
    public static boolean hasNotificationAccess(Context context) {
        return NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.getPackageName());
    }

    /** Opens the system screen where notification access is granted. */
    public static void requestNotificationAccess() {
        Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            AppEnvironment.getContext().startActivity(intent);
            // the tip shown over the settings page
            AppEnvironment.getContext().startActivity(new Intent(AppEnvironment.getContext(), NotifyGuideActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The activities the launcher shows. */
    public static List<ResolveInfo> getLauncherActivities(PackageManager packageManager) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        return packageManager.queryIntentActivities(intent, 0);
    }
}
