package com.jalnerel.mobilecare.statusbar;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;
import com.jalnerel.mobilecare.framework.util.IntentLauncher;
import com.jalnerel.mobilecare.framework.util.LogUtils;

/**
 * Subclasses override setup() and set the id and layout in it. BaseNotification's constructor
 * calls setup(), so it runs before this class's fields and constructor body.
 */
public class ApkDownloadNotification extends BaseNotification {
    
    private Context context;
    
    private final String action = ApkDownloadNotification.class.getName();
    
    private String localize(String id) {
        return LanguageResourceLoader.getString(id);
    }

    @Override
    protected void setup() {
        // Runs before context and action are assigned, so only the inherited builder may be used
        // here. The id and layout must be set before super.setup() reads them.
        setNotificationId(1019);
        setLayoutId(R.layout.n2);
        
        super.setup();
    }
    
    @SuppressLint("RestrictedApi")
    public ApkDownloadNotification(Context context) {
        this.context = context;
        view.setTextViewText(R.id.a, localize("app_doanload_failed_tip"));
        
        BroadcastReceiver receiver = new BroadcastReceiver() {
            
            @Override
            public void onReceive(Context context, Intent intent) {
                LogUtils.logInfoTagged("apkDownload", "onReceive");
                IntentLauncher.openAppInMarket(ApkDownloadNotification.this.context);
            }
        };
        
        // The action is this class's name, so the broadcast pending intent below reaches this
        // receiver. A tap on the notification then opens the app's market page.
        // From API 33 a runtime receiver must say whether other apps may reach it: this one only
        // hears the app's own pending intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, new IntentFilter(action));
        }
        
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(action).setPackage(context.getPackageName()),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        builder.setContentIntent(pendingIntent);
    }
    
    public void showDownloadFailed() {
        super.setText(localize("notification_apk_update_fail"));
    }
}
