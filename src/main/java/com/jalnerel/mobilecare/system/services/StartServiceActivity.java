/*
 * Starts a service through a short-lived activity on Android 8.0 and later, and directly on older
 * versions. startServiceSafely wraps the service intent as the "intent" extra of an activity
 * launch; onCreate unwraps it, starts the service and finishes at once.
 */
package com.jalnerel.mobilecare.system.services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.jalnerel.mobilecare.framework.util.LogUtils;

public class StartServiceActivity extends Activity{

    /**
     * From API 26 an app in the background may not start services, so the launch goes through this
     * activity, which is in the foreground. NEW_TASK is needed because the context may not be an
     * activity. Older versions call startService directly, and any exception is only printed.
     */
    public static void startServiceSafely(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent serviceManagerIntent = new Intent(context, StartServiceActivity.class);
            serviceManagerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            serviceManagerIntent.putExtra("intent", intent);
            context.startActivity(serviceManagerIntent);
        } else {
            try {
                context.startService(intent);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }



    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.logDebugTagged("StartServiceActivity","onCreate +++++++++++++++++++++++++");
        // finish runs on every path, so the activity never stays open, even when the extra is
        // missing.
        if(getIntent() != null){
            Intent serviceIntent = getIntent().getParcelableExtra("intent");
            if(serviceIntent != null){
                try {
                    startService(serviceIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else {
                LogUtils.logDebugTagged("StartServiceActivity","mIntent is null ======================");
            }
        }
        finish();
    }
}
