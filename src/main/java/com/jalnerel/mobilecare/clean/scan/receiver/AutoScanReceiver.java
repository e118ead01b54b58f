/*
 * Starts the main service for every non-null broadcast, then turns the "param1" extra into an
 * auto-scan event. The value "param2" sends mode 3 and "param3" sends mode 5; any other value, or
 * no extra, only starts the service.
 */
package com.jalnerel.mobilecare.clean.scan.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalnerel.mobilecare.framework.service.MobileCareService;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.message.EventCenter;
import com.jalnerel.mobilecare.system.services.StartServiceActivity;

public class AutoScanReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtils.logInfo("auto scan receiver");
        // A null intent returns before the service is started, so nothing at all happens for it.
        if(intent == null){
            return;
        }
        String action = intent.getStringExtra("param1");
        Intent startIntent = new Intent(context,MobileCareService.class);
        StartServiceActivity.startServiceSafely(context, startIntent);
        if("param2".equals(action)){
            EventCenter.getInstance().sendSerializableEvent("com.jalnerel.mobilecare.event.auto_scan", "param1", 3);
        }else if("param3".equals(action)){
            EventCenter.getInstance().sendSerializableEvent("com.jalnerel.mobilecare.event.auto_scan", "param1", 5);
            LogUtils.logInfoTagged("autoScan","收到广播");
        }
    }
}
