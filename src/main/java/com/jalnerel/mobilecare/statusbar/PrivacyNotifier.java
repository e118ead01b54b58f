/*
 * Posts a custom-layout notification whose tap opens the file-manager screen of
 * PrivacyPasswordActivity. Two factories give independent instances under ids 1016 and 1017.
 */
package com.jalnerel.mobilecare.statusbar;

import android.widget.RemoteViews;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.slidemenu.pl.activity.PrivacyPasswordActivity;
import com.jalnerel.mobilecare.system.dao.AppPreferences;

/**
 * 隐私空间通知
 */
public class PrivacyNotifier {
    private NotifyBuilder notification = new NotifyBuilder();
    private RemoteViews remoteViews;

    /**
     * Cancels any notification already posted under the id, sets auto-cancel, and fixes the views,
     * tap intent and promo-state icon; nothing is shown until updateText().
     */
    private PrivacyNotifier(int notifyId) {
        notification.setNotifyId(notifyId);
        notification.cancel(notifyId);
        notification.setOngoingMode(true);
        remoteViews = notification.createRemoteViews(R.layout.m2);

        notification.setContentIntent(PrivacyPasswordActivity.createFileManagerIntent(AppEnvironment.getContext()));
        switch (AppPreferences.getInstance().getPromoState()) {
            case 2:
                notification.setSmallIcon(R.mipmap.n3);
                break;
            case 0:
            default:
                notification.setSmallIcon(R.mipmap.m3);
        }
    }

    /**
     * Sets title, text and ticker, then posts or replaces the notification under this instance's
     * id.
     */
    public void updateText(String title, String text) {
        remoteViews.setTextViewText(R.id.tj, title);
        remoteViews.setTextViewText(R.id.Lg, text);
        notification.setTicker(text);
        notification.show();
    }

    public static PrivacyNotifier createPrimary() {
        return new PrivacyNotifier(1016);
    }

    public static PrivacyNotifier createSecondary() {
        return new PrivacyNotifier(1017);
    }
}
