/*
 * Wraps notification building so callers need not branch on API level. From API 26 it uses
 * Notification.Builder on a low-importance channel, below that NotificationCompat.Builder, and
 * each setter forwards to whichever one exists. Callers set an id, build custom RemoteViews, set
 * intent, icon and ticker, then post with show() or startForeground(). cancel() removes a
 * notification by id and ends any foreground state started through this instance.
 */
package com.jalnerel.mobilecare.statusbar;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.framework.util.DeviceUtils;
import com.jalnerel.mobilecare.framework.util.LogUtils;

public class NotifyBuilder {
    private NotificationChannel channel;
    private Notification.Builder builder;
    private NotificationManager manager = null;
    private int notifyId;
    private Intent intent = null;
    /**
     * Same channel id that ProgressNotifier creates on its own.
     */
    private String channelId = "AMC_Security_1";
    private Service service = null;
    NotificationCompat.Builder compatBuilder;
    RemoteViews views;
    private Context context = AppEnvironment.getContext();
    /**
     * True exactly on API 26+, where builder is set; otherwise compatBuilder is the one in use.
     */
    private boolean useChannels;

    public NotifyBuilder() {
        this.manager = (NotificationManager) DeviceUtils.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            useChannels = true;
            // The channel object is registered with the manager only later, in show() or
            // startForeground().
            channel = new NotificationChannel(channelId, "AMC Security notify", NotificationManager.IMPORTANCE_LOW);
            builder = new Notification.Builder(context, channelId);
            // 这个设置可以使通知不在接到新的通知时，重复提醒
            builder.setOnlyAlertOnce(true);
        } else {
            compatBuilder = new NotificationCompat.Builder(context, channelId);
        }
    }

    /**
     * On API 26+ it first drops the foreground state if startForeground() was used on this
     * instance, removing that notification, then cancels id through the manager.
     */
    public void cancel(int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                if (this.service != null) {
                    this.service.stopForeground(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        this.manager.cancel(id);
    }

    /**
     * Creates views for layoutId in the app's package and attaches them as custom content; callers
     * fill the returned views before posting.
     */
    public RemoteViews createRemoteViews(int layoutId) {
        views = new RemoteViews(context.getPackageName(),
                layoutId);
        if (useChannels) {
            //此builder.setcustom... 设置通知布局为自定义布局，API 24以上才有的函数。
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setCustomContentView(views);
            } else {
                builder.setContent(views);
            }
        } else {
            compatBuilder.setContent(views);
        }

        return views;
    }

    public Intent getIntent() {
        return intent;
    }

    /**
     * Wraps intent as an activity PendingIntent with request code 0; a later call replaces any
     * content intent set before.
     */
    public void setContentIntent(Intent intent) {
        this.intent = intent;
        // PendingIntent.FLAG_UPDATE_CURRENT表示：如果描述的PendingIntent已经存在，则将其保留，但替换其额外的数据内容。
        // API 23 及以上另加 FLAG_IMMUTABLE（API 31 及以上必须指定）
        final int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;

        PendingIntent pintent = PendingIntent.getActivity(context,
                0, intent, flag);
        if (useChannels) {
            builder.setContentIntent(pintent);
        } else {
            compatBuilder.setContentIntent(pintent);
        }
    }

    /** Sets a ready pending intent (such as a broadcast) as the content intent. */
    void setContentIntent(PendingIntent pendingIntent) {
        // Uses the given PendingIntent as is, without the flag choice of the Intent overload.
        if (useChannels) {
            builder.setContentIntent(pendingIntent);
        } else {
            compatBuilder.setContentIntent(pendingIntent);
        }
    }

    /**
     * true gives auto-cancel and false an ongoing notification; either way the ticker is reset to
     * empty.
     */
    public void setOngoingMode(boolean autoCancel) {
        if (useChannels) {
            if (autoCancel) {
                builder.setAutoCancel(true);
            } else {
                // Notification.FLAG_ONGOING_EVENT 是一种常驻通知
                builder.setOngoing(true);
            }
            builder.setTicker("");
        } else {
            if (autoCancel) {
                compatBuilder.setAutoCancel(true);
            } else {
                compatBuilder.setOngoing(true);
            }
            compatBuilder.setTicker("");
        }

    }

    public void setDefaults(int defaults) {
        if (useChannels) {
            builder.setDefaults(defaults);
        } else {
            compatBuilder.setDefaults(defaults);
        }
    }

    public void setSmallIcon(int resId) {
        if (useChannels) {
            builder.setSmallIcon(resId);
        } else {
            compatBuilder.setSmallIcon(resId);
        }
    }

    public void setNotifyId(int notifyId) {
        this.notifyId = notifyId;
    }

    /**
     * Resolves the string resource through the app context and uses it as the ticker.
     */
    public void setTickerRes(int resId) {
        if (useChannels) {
            builder.setTicker(context.getString(resId));
        } else {
            compatBuilder.setTicker(context.getString(resId));
        }
    }

    public void setTicker(String ticker) {
        if (useChannels) {
            builder.setTicker(ticker);
        } else {
            compatBuilder.setTicker(ticker);
        }
    }

    /**
     * Registers the channel (the platform allows registering the same id again) and posts under
     * notifyId, which stays 0 if setNotifyId was never called. Failures are printed and swallowed.
     */
    public void show() {
        try {
            Notification notification;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this.manager.createNotificationChannel(this.channel);
                this.manager.notify(this.notifyId, this.builder.build());
            } else {
                notification = this.compatBuilder.build();
                this.manager.notify(this.notifyId, notification);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Acts only on API 26+: it remembers service for cancel(), registers the channel and makes the
     * service foreground with this notification. Failures are printed and swallowed.
     */
    public void startForeground(Service service) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                this.service = service;
                Notification notification;
                LogUtils.logError("updateNotify on O");
                this.builder.setChannelId(this.channelId);
                this.manager.createNotificationChannel(this.channel);
                notification = this.builder.build();
                service.startForeground(this.notifyId, notification);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
