/*
 * Reacts to network broadcasts by restarting the battery notification controller and asking
 * MobileCareService to start with a net-state flag. For connectivity changes it also posts a
 * network_state_changed event.
 */
package com.jalnerel.mobilecare.system.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.jalnerel.mobilecare.MobileCare;
import com.jalnerel.mobilecare.framework.service.MobileCareService;
import com.jalnerel.mobilecare.message.EventCenter;
import com.jalnerel.mobilecare.statusbar.BatteryNotifyController;
import com.jalnerel.mobilecare.system.services.StartServiceActivity;

public class NetStateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Nothing runs until the application instance exists.
		if (MobileCare.getInstance() == null) {
			return;
		}
		// Each step catches and prints its own exception, so a failure in one still lets the later
		// steps run.
		try {
			BatteryNotifyController.getInstance().start();
		} catch (Exception e) {
			e.printStackTrace();
		}

		Intent serviceIntent = new Intent(context, MobileCareService.class);
		serviceIntent.putExtra("flag_net_state_changed ", true);
		try {
			StartServiceActivity.startServiceSafely(context, serviceIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The service is started for any action received, but the event is sent only for
		// connectivity changes.
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
			EventCenter.getInstance().sendEvent("com.jalnerel.mobilecare.event.network_state_changed");
		}
	}
}
