/*
 * Shared base for single ongoing notifications: the constructor calls setup, which a subclass
 * overrides to set its id and layout before calling super.setup, which then builds the view and
 * picks the icon. setText stores the text, puts it in the view and ticker and posts the
 * notification; refreshText reposts with that stored text and a new ticker.
 */
package com.jalnerel.mobilecare.statusbar;

import android.widget.RemoteViews;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.system.dao.AppPreferences;

public class BaseNotification {

    protected RemoteViews view;
    private int notificationId;
    private int layoutId;
    private String text;
    protected NotifyBuilder builder = new NotifyBuilder();

    public BaseNotification() {
        setup();
    }

    protected void cancel() {
        builder.cancel(notificationId);
    }

    protected void setup() {
        builder.setNotifyId(notificationId);
        builder.setOngoingMode(true);

        view = builder.createRemoteViews(layoutId);

        int state = AppPreferences.getInstance().getPromoState();
        switch (state) {
            case 0:
                builder.setSmallIcon(R.mipmap.m3);
                break;

            case 2:
                builder.setSmallIcon(R.mipmap.n3);
                break;


            default:
                builder.setSmallIcon(R.mipmap.m3);
                break;
        }
    }

    protected void setLayoutId(int layoutId) {
        this.layoutId = layoutId;
    }

    protected void setNotificationId(int notificationId) {
        this.notificationId = notificationId;
    }

    /**
     * Keeps the body text from the last setText call and only changes the ticker.
     */
    public void refreshText(String ticker) {
        view.setTextViewText(R.id.Lg, text);
        builder.setTicker(ticker);
        builder.show();
    }

    public void setText(String text) {
        view.setTextViewText(R.id.Lg, text);

        this.text = text;

        builder.setTicker(text);
        builder.show();
    }
}
