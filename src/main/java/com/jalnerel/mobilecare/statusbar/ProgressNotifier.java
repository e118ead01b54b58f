/*
 * Shows a progress notification with id 1015. The constructor posts it at 0 of 100, and
 * updateProgress advances it. Unlike the other notifiers it fills Notification fields directly
 * instead of going through NotifyBuilder.
 */
package com.jalnerel.mobilecare.statusbar;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.util.DeviceUtils;
import com.jalnerel.mobilecare.system.dao.AppPreferences;

public class ProgressNotifier {
    private NotificationManager manager;
    private Notification notification;
    private Context context;

    public ProgressNotifier(Context context, String tickerText, String text) {
        this.context = context;
        manager = (NotificationManager) DeviceUtils.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 a notification shows only in a channel: NotifyBuilder's.
            manager.createNotificationChannel(new NotificationChannel("AMC_Security_1",
                    "AMC Security notify", NotificationManager.IMPORTANCE_LOW));
            notification = new Notification.Builder(context, "AMC_Security_1").build();
        } else {
            notification = new Notification();
        }
        // Assignment rather than OR, so only the ongoing flag remains on the notification.
        notification.flags = Notification.FLAG_ONGOING_EVENT;

        switch (AppPreferences.getInstance().getPromoState()) {
            case 2:
                notification.icon = R.mipmap.v3;
                break;
            case 0:
            default:
                notification.icon = R.mipmap.u3;
        }

        notification.contentView = new RemoteViews(context.getPackageName(), R.layout.o2);
        notification.contentView.setTextViewText(R.id.Lg, text);
        // Maximum is 100, so progress values are on a 0..100 scale.
        notification.contentView.setProgressBar(R.id.E4, 100, 0, false);
        // The tap target is an empty intent with request code 0; below API 23 no flags are passed.
        notification.contentIntent = PendingIntent.getActivity(context, 0, new Intent(),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        notification.tickerText = tickerText;
        manager.notify(1015, notification);
    }

    public void cancel() {
        manager.cancel(1015);
    }

    /**
     * Rebuilds the views on every call, so only the title and progress set here appear (the
     * constructor's text is replaced), then reposts under 1015 to update the shown notification.
     */
    public void updateProgress(String title, int progress) {
        notification.contentView = new RemoteViews(context.getPackageName(), R.layout.o2);
        notification.contentIntent = PendingIntent.getActivity(context, 0, new Intent(),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        notification.contentView.setTextViewText(R.id.Lg, title);
        notification.contentView.setProgressBar(R.id.E4, 100, progress, false);
        manager.notify(1015, notification);
    }
}
