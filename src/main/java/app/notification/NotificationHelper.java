/*
 * Registers the app's notification channels and builds and posts notifications through
 * NotificationCompat. Two channel methods, which need API 26, create either a base set or the full
 * set of channels; they should run before posting, since on API 26 and later a notification sent
 * to a channel that does not exist is not shown. Each notify variant passes the shared fields
 * through buildNotification, adds its own extras (full-screen, actions or progress) and posts by
 * id with NotificationManagerCompat, so reposting an id replaces the earlier notification.
 * createLaunchNotification instead returns an unposted builder for the caller to use.
 */
package app.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.bd.android.shared.R;

import java.util.ArrayList;
import java.util.List;

public final class NotificationHelper {
    /**
     * Used only by createLaunchNotification, where GROUP_ALERT_SUMMARY silences sound and
     * vibration for grouped children; this class posts no summary for the group.
     */
    private static final String GROUP_KEY = "GroupWithoutSummaryTrick";
    public static final String DEFAULT_TAG = "a";

    /**
     * A channelId given to the notify methods must match an id registered by createBaseChannels or
     * createAllChannels (or the default id from resources) for the notification to appear on API
     * 26 and later.
     */
    public static final class ChannelIds {
        public static final String OFFERS_CHANNEL = "OFFERS";
        public static final String PRIVACY_CHANNEL = "PRIVACY";
        public static final String SECURITY_CHANNEL = "SECURITY";
        public static final String FEATURE_ACTIVATION_CHANNEL = "FEATURE_ACTIVATION";
        public static final String HIGH_PRIORITY_CHANNEL = "HIGH_PRIORITY";
        public static final String APP_STATE_CHANNEL = "APP_STATE";
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void createBaseChannels(@NonNull Context context) {
        List<NotificationChannel> channels = new ArrayList<>();

        NotificationChannel appState = new NotificationChannel(ChannelIds.APP_STATE_CHANNEL, context.getString(R.string.app_state_channel_name), NotificationManager.IMPORTANCE_HIGH);
        appState.setDescription(context.getString(R.string.app_state_channel_description));
        channels.add(appState);

        NotificationChannel highPriority = new NotificationChannel(ChannelIds.HIGH_PRIORITY_CHANNEL, context.getString(R.string.high_priority_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
        highPriority.setDescription(context.getString(R.string.high_priority_channel_description));
        channels.add(highPriority);

        NotificationChannel security = new NotificationChannel(ChannelIds.SECURITY_CHANNEL, context.getString(R.string.security_channel_name), NotificationManager.IMPORTANCE_LOW);
        security.setDescription(context.getString(R.string.security_channel_description));
        channels.add(security);

        NotificationChannel defaultCh = new NotificationChannel(context.getString(R.string.default_channel_id), context.getString(R.string.default_channel_name), NotificationManager.IMPORTANCE_LOW);
        // The description resource carries an {app_name_long} placeholder filled with the long app
        // name; String.replace swaps every occurrence and leaves the text as is when the
        // placeholder is absent.
        defaultCh.setDescription(context.getString(R.string.default_channel_description)
            .replace("{app_name_long}", context.getString(R.string.app_name_long)));
        // Stops notifications on this low-importance channel from showing as a launcher badge.
        defaultCh.setShowBadge(false);
        channels.add(defaultCh);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // getSystemService may return null, in which case no channels are created and nothing
        // signals it.
        if (nm != null) {
            nm.createNotificationChannels(channels);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void createAllChannels(Context context) {
        List<NotificationChannel> channels = new ArrayList<>();

        NotificationChannel appState = new NotificationChannel(ChannelIds.APP_STATE_CHANNEL, context.getString(R.string.app_state_channel_name), NotificationManager.IMPORTANCE_HIGH);
        appState.setDescription(context.getString(R.string.app_state_channel_description));
        channels.add(appState);

        NotificationChannel highPriority = new NotificationChannel(ChannelIds.HIGH_PRIORITY_CHANNEL, context.getString(R.string.high_priority_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
        highPriority.setDescription(context.getString(R.string.high_priority_channel_description));
        channels.add(highPriority);

        NotificationChannel security = new NotificationChannel(ChannelIds.SECURITY_CHANNEL, context.getString(R.string.security_channel_name), NotificationManager.IMPORTANCE_LOW);
        security.setDescription(context.getString(R.string.security_channel_description));
        channels.add(security);

        NotificationChannel privacy = new NotificationChannel(ChannelIds.PRIVACY_CHANNEL, context.getString(R.string.privacy_channel_name), NotificationManager.IMPORTANCE_LOW);
        privacy.setDescription(context.getString(R.string.privacy_channel_description));
        channels.add(privacy);

        NotificationChannel feature = new NotificationChannel(ChannelIds.FEATURE_ACTIVATION_CHANNEL, context.getString(R.string.feature_activation_channel_name), NotificationManager.IMPORTANCE_LOW);
        // Light settings belong to the channel on API 26 and later, so the red light is configured
        // here for feature activation and offers, not on single notifications.
        feature.enableLights(true);
        feature.setLightColor(Color.RED);
        feature.setDescription(context.getString(R.string.feature_activation_channel_description));
        channels.add(feature);

        NotificationChannel offers = new NotificationChannel(ChannelIds.OFFERS_CHANNEL, context.getString(R.string.offers_channel_name), NotificationManager.IMPORTANCE_LOW);
        offers.enableLights(true);
        offers.setLightColor(Color.RED);
        offers.setDescription(context.getString(R.string.offers_channel_description));
        channels.add(offers);

        NotificationChannel defaultCh = new NotificationChannel(context.getString(R.string.default_channel_id), context.getString(R.string.default_channel_name), NotificationManager.IMPORTANCE_LOW);
        defaultCh.setDescription(context.getString(R.string.default_channel_description)
            .replace("{app_name_long}", context.getString(R.string.app_name_long)));
        defaultCh.setShowBadge(false);
        channels.add(defaultCh);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.createNotificationChannels(channels);
        }
    }

    /**
     * Returns the builder without calling build(), so callers can add progress, actions or
     * full-screen settings first. The text goes into both the collapsed content text and a
     * BigTextStyle, so long messages show in full when expanded.
     */
    private static NotificationCompat.Builder buildNotification(
            @NonNull Context context,
            @NonNull String channelId,
            @NonNull String title,
            @NonNull String text,
            int smallIconRes,
            int largeIconRes,
            boolean ongoing,
            boolean autoCancel,
            boolean onlyAlertOnce,
            @Nullable PendingIntent contentIntent,
            @Nullable PendingIntent deleteIntent) {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
            .setContentText(text)
            .setContentTitle(title)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
            .setSmallIcon(smallIconRes)
            .setOngoing(ongoing)
            .setAutoCancel(autoCancel);

        // A large icon is decoded only when the id is not 0 and the
        // notification_large_icon_enabled boolean resource is true; passing 0 leaves it out.
        if (largeIconRes != 0
                && context.getResources().getBoolean(R.bool.notification_large_icon_enabled)) {
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIconRes));
        }

        // setContentIntent always receives a non-null PendingIntent. When the caller passes none, one wrapping an
        // empty Intent is built here.
        if (contentIntent != null) {
            builder.setContentIntent(contentIntent);
        } else {
            builder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        }

        if (deleteIntent != null) {
            builder.setDeleteIntent(deleteIntent);
        }

        // When onlyAlertOnce is false, setOnlyAlertOnce is never called, so the builder keeps its own default.
        if (onlyAlertOnce) {
            builder.setOnlyAlertOnce(true);
        }
        return builder;
    }

    /**
     * Builds, but does not post, a notification on the default channel that opens the app's
     * launcher activity when tapped; the caller chooses an id and posts it.
     */
    public static NotificationCompat.Builder createLaunchNotification(Context context, int largeIconRes) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.default_channel_id));
        String content = context.getString(R.string.launch_notification_text);

        // getLaunchIntentForPackage returns null when the package has no launcher activity; the
        // PendingIntent then wraps an empty Intent instead.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent != null) {
            // CLEAR_TOP with SINGLE_TOP delivers the tap to a running launcher activity and
            // finishes activities above it, instead of stacking a new copy.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        // With request code 0 and FLAG_UPDATE_CURRENT, a later call for the same intent updates
        // the existing PendingIntent's extras rather than making another.
        PendingIntent pi = PendingIntent.getActivity(context, 0, launchIntent != null ? launchIntent : new Intent(),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The title's {company_name} placeholder is filled from the company_name string;
        // VISIBILITY_SECRET keeps the notification off the secure lock screen.
        builder.setContentTitle(context.getString(R.string.launch_notification_title)
                .replace("{company_name}", context.getString(R.string.company_name)))
            .setContentText(content)
            .setVisibility(NotificationCompat.VISIBILITY_SECRET)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
            .setSmallIcon(R.drawable.notification_small_icon)
            .setShowWhen(false)
            .setContentIntent(pi);

        // The group alert behaviour set next only takes effect on a notification that belongs to a
        // group, so the two calls must stay together.
        builder.setGroup(GROUP_KEY);
        builder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY);

        if (largeIconRes != 0
                && context.getResources().getBoolean(R.bool.notification_large_icon_enabled)) {
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIconRes));
        }
        return builder;
    }

    /**
     * Posting again under the same notificationId updates the existing notification; onlyAlertOnce
     * true keeps such updates from sounding again.
     */
    public static void notify(
            @NonNull Context context,
            @NonNull String channelId,
            int notificationId,
            @NonNull String title,
            @NonNull String text,
            int smallIconRes,
            int largeIconRes,
            boolean ongoing,
            boolean autoCancel,
            boolean onlyAlertOnce,
            @Nullable PendingIntent contentIntent,
            @Nullable PendingIntent deleteIntent) {

        NotificationManagerCompat nm = NotificationManagerCompat.from(context);
        Notification notification = buildNotification(context, channelId, title, text,
            smallIconRes, largeIconRes, ongoing, autoCancel, onlyAlertOnce,
            contentIntent, deleteIntent).build();
        nm.notify(notificationId, notification);
    }

    /**
     * With fullScreen false this behaves exactly like notify.
     */
    public static void notifyFullScreen(
            @NonNull Context context,
            @NonNull String channelId,
            int notificationId,
            @NonNull String title,
            @NonNull String text,
            int smallIconRes,
            int largeIconRes,
            boolean ongoing,
            boolean autoCancel,
            boolean onlyAlertOnce,
            @Nullable PendingIntent contentIntent,
            @Nullable PendingIntent deleteIntent,
            boolean fullScreen) {

        NotificationCompat.Builder builder = buildNotification(context, channelId, title, text,
            smallIconRes, largeIconRes, ongoing, autoCancel, onlyAlertOnce,
            contentIntent, deleteIntent);

        if (fullScreen) {
            // The priority value is chosen by SDK level with N as the cutoff; on API 26 and later
            // the channel importance governs instead.
            builder.setPriority(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? 4 : 2);
            // Uses the caller's contentIntent as passed, not the empty-intent fallback that
            // buildNotification substitutes when it is null.
            builder.setFullScreenIntent(contentIntent, true);
        }

        NotificationManagerCompat nm = NotificationManagerCompat.from(context);
        nm.notify(notificationId, builder.build());
    }

    /**
     * onlyAlertOnce is always false here, so every repost of the same id can alert again.
     */
    public static void notifyWithActions(
            @NonNull Context context,
            @NonNull String channelId,
            int notificationId,
            @NonNull String title,
            @NonNull String text,
            int smallIconRes,
            int largeIconRes,
            boolean ongoing,
            boolean autoCancel,
            @Nullable PendingIntent contentIntent,
            @Nullable NotificationCompat.Action[] actions,
            @Nullable PendingIntent deleteIntent) {

        NotificationCompat.Builder builder = buildNotification(context, channelId, title, text,
            smallIconRes, largeIconRes, ongoing, autoCancel, false,
            contentIntent, deleteIntent);

        // A null array adds no actions; elements are added in array order, which is the order
        // their buttons appear.
        if (actions != null) {
            for (NotificationCompat.Action action : actions) {
                builder.addAction(action);
            }
        }

        NotificationManagerCompat nm = NotificationManagerCompat.from(context);
        nm.notify(notificationId, builder.build());
    }

    /**
     * Repost with the same notificationId and a new progress value to advance the bar; autoCancel
     * is true only below API 26, and no delete intent is set.
     */
    public static void notifyWithProgress(
            @NonNull Context context,
            @NonNull String channelId,
            int notificationId,
            @NonNull String title,
            @NonNull String text,
            @NonNull String subText,
            int smallIconRes,
            int largeIconRes,
            boolean ongoing,
            @Nullable PendingIntent contentIntent,
            int maxProgress,
            int progress,
            boolean indeterminate) {

        NotificationCompat.Builder builder = buildNotification(context, channelId, title, text,
            smallIconRes, largeIconRes, ongoing, Build.VERSION.SDK_INT < Build.VERSION_CODES.O, false,
            contentIntent, null);

        // With indeterminate true the bar animates and maxProgress and progress are ignored; with
        // maxProgress 0 and indeterminate false no bar is shown.
        builder.setProgress(maxProgress, progress, indeterminate);
        builder.setSubText(subText);

        NotificationManagerCompat nm = NotificationManagerCompat.from(context);
        nm.notify(notificationId, builder.build());
    }
}
