/*
 * Posts a one-off battery notice with id 1018 through a NotifyBuilder prepared in the constructor.
 * show() fills the title and text and adds the default sound and a tap that opens
 * BatteryModeActivity. BatteryNotifyController uses it for the full-charge notice.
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

public class BatteryStatusNotifier {
    private RemoteViews factory;
    private NotifyBuilder notification = new NotifyBuilder();

    /**
     * setOngoingMode(true) makes this notice cancel itself on tap. The icon follows the promo
     * state, with 2 picking the alternate one.
     */
    public BatteryStatusNotifier() {
        notification.setNotifyId(1018);
        notification.setOngoingMode(true);
        factory = notification.createRemoteViews(R.layout.m2);
        switch (AppPreferences.getInstance().getPromoState()) {
            case 2:
                notification.setSmallIcon(R.mipmap.n3);
                break;
            case 0:
            default:
                notification.setSmallIcon(R.mipmap.m3);
        }
    }

    public void cancel() {
        notification.cancel(1018);
    }

    public void show(String name, String text) {
        // 更新
        if (name == null || name.length() == 0) {
            // A null or empty title falls back to the localized app_start_text1 string.
            name = LanguageResourceLoader.getString("app_start_text1");
        }
        factory.setTextViewText(R.id.tj, name);
        factory.setTextViewText(R.id.Lg, text);
        Intent intent = new Intent(AppEnvironment.getContext(), BatteryModeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        notification.setDefaults(Notification.DEFAULT_SOUND);
        notification.setContentIntent(intent);
        notification.show();
    }
}
