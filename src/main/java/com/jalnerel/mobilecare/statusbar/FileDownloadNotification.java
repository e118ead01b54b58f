/*
 * Shows an ongoing notification, id 1022 on layout m2, for a finished file download; the
 * constructor prepares it and picks icon v3 for promo state 2 or u3 otherwise, and showComplete
 * fills title and content and posts it.
 */
package com.jalnerel.mobilecare.statusbar;

import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.system.dao.AppPreferences;

public class FileDownloadNotification {
    
    private RemoteViews view;
    private NotifyBuilder builder = new NotifyBuilder();
    
    public FileDownloadNotification() {
        builder.setNotifyId(1022);
        builder.setOngoingMode(true);
        
        view = builder.createRemoteViews(R.layout.m2);   
        
        int state = AppPreferences.getInstance().getPromoState();
        switch (state) {
            case 0:
                builder.setSmallIcon(R.mipmap.u3);
                break;
                
            case 2:
                builder.setSmallIcon(R.mipmap.v3);
                break;


            default:
                builder.setSmallIcon(R.mipmap.u3);
                break;
        }
    }
    
    public void showComplete(String title, String content, Uri uri) {
        view.setTextViewText(R.id.tj, title);
        view.setTextViewText(R.id.Lg, content);
        
        // A tap views the uri with no MIME type set, so the system picks the handler from the uri
        // itself; the post plays the default sound.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        builder.setDefaults(Notification.DEFAULT_SOUND);
        builder.setContentIntent(intent);
        builder.show();
    }
}
