/*
 * Drives one ongoing status-bar notification for an app update, id 1002 on layout m2, whose tap
 * opens MainActivity until the download ends. The constructor sets the icon from the promo state
 * and the start ticker but posts nothing; showSuccess, showMessage or showFailure post it. On
 * success the tap target becomes the downloaded package, and the install screen also opens at
 * once.
 */
package com.jalnerel.mobilecare.statusbar;

import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.main.ui.MainActivity;
import com.jalnerel.mobilecare.system.dao.AppPreferences;

public class ApkUpdateNotification {
    
    private RemoteViews view;
    private NotifyBuilder builder = new NotifyBuilder();
    
    public ApkUpdateNotification() {
        builder.setNotifyId(1002);
        builder.setOngoingMode(true);
        
        view = builder.createRemoteViews(R.layout.m2);
        
        Intent intent = new Intent(AppEnvironment.getContext(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        builder.setContentIntent(intent);
        
        // Promo state 2 picks icon n3; 0 and every other value pick m3.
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
        
        builder.setTicker(LanguageResourceLoader.getString("notification_apk_update_start"));
    }
    
    public void showFailure() {
        showMessage(LanguageResourceLoader.getString("notification_apk_update_fail"), "");
    }
    
    public void showSuccess(Uri file) {
        view.setTextViewText(R.id.tj, LanguageResourceLoader.getString("notification_apk_update_ok"));
        view.setTextViewText(R.id.Lg, "100%");
        
        // The package-archive MIME type routes the view request to the system installer; the same
        // intent is both the tap target and started directly below.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(file, "application/vnd.android.package-archive");

        builder.setDefaults(Notification.DEFAULT_SOUND);
        builder.setContentIntent(intent);
        builder.show();
        
        // Open it
        AppEnvironment.getContext().startActivity(intent);
    }
    
    public void showMessage(String title, String message) {
        // A fresh view from layout m2 drops whatever text was set before, and the tap target goes
        // back to MainActivity, replacing any install intent from showSuccess.
        view = builder.createRemoteViews(R.layout.m2);
        Intent intent = new Intent(AppEnvironment.getContext(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        
        builder.setContentIntent(intent);
        view.setTextViewText(R.id.tj, title);
        view.setTextViewText(R.id.Lg, message);
        
        builder.show();
    }
}
