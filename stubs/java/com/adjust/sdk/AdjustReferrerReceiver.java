/*
 * Stand-in for Adjust's install-referrer receiver (com.adjust.sdk:adjust-android, an attribution
 * service not rebuilt here): it keeps the last referrer it was handed.
 */
package com.adjust.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AdjustReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        if (referrer != null) {
            context.getSharedPreferences("adjust_stand_in", Context.MODE_PRIVATE).edit().putString("referrer", referrer).apply();
        }
    }
}
