/*
 * Posts a battery notice under id 1026, with the same layout and behaviour as
 * BatteryStatusNotifier, so the two appear as separate notifications. The constructor prepares the
 * views and icon; show() fills the text and adds the default sound and a tap to
 * BatteryModeActivity; cancel() removes the notice.
 */
package com.jalnerel.mobilecare.statusbar;

import android.app.Notification;
import android.content.Intent;
import android.widget.RemoteViews;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.slidemenu.batterysaver.ui.BatteryModeActivity;
import com.jalnerel.mobilecare.system.dao.AppPreferences;

public class BatteryTipNotifier {
    private NotifyBuilder notification = new NotifyBuilder();
    private RemoteViews remoteViews;

    public BatteryTipNotifier() {
        this.notification.setNotifyId(1026);
        // true selects auto-cancel in NotifyBuilder, so a tap dismisses the notice.
        this.notification.setOngoingMode(true);
        this.remoteViews = this.notification.createRemoteViews(R.layout.m2);
        switch (AppPreferences.getInstance().getPromoState()) {
            case 2:
                this.notification.setSmallIcon(R.mipmap.n3);
                break;
            case 0:
            default:
                this.notification.setSmallIcon(R.mipmap.m3);
        }

    }

    public void cancel() {
        this.notification.cancel(1026);
    }

    public void show(String title, String text) {
        // A null or empty title is replaced by the localized app_start_text1 string before the
        // views are filled.
        if (title == null || title.length() == 0) {
            title = LanguageResourceLoader.getString("app_start_text1");
        }

        this.remoteViews.setTextViewText(R.id.tj, title);
        this.remoteViews.setTextViewText(R.id.Lg, text);
        Intent intent = new Intent(AppEnvironment.getContext(), BatteryModeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.notification.setDefaults(Notification.DEFAULT_SOUND);
        this.notification.setContentIntent(intent);
        this.notification.show();
    }
}
