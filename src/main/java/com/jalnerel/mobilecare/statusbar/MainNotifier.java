/*
 * Configures the generic BaseNotification for plain messages under id 1011; showMessage creates
 * one and passes the text through setText.
 */
package com.jalnerel.mobilecare.statusbar;

import android.content.Intent;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.system.dao.AppPreferences;

public class MainNotifier extends BaseNotification {
    public static void showMessage(String text) {
        BaseNotification notification = new MainNotifier();
        notification.setText(text);
    }

    @Override
    protected void setup() {
        // Id and layout are set before super.setup() runs. builder is used only after that call
        // returns, to set an empty intent as the tap target and the promo-state icon.
        this.setNotificationId(1011);
        this.setLayoutId(R.layout.m2);
        super.setup();
        final Intent intent = new Intent();
        builder.setContentIntent(intent);
        switch (AppPreferences.getInstance().getPromoState()) {
            case 2:
                builder.setSmallIcon(R.mipmap.n3);
                break;
            case 0:
            default:
                builder.setSmallIcon(R.mipmap.m3);
        }
    }
}
