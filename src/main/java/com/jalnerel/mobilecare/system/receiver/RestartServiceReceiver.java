/*
 * Starts MobileCareService when the receiver gets its own restart action, passing that action on
 * to the service.
 */
package com.jalnerel.mobilecare.system.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalnerel.mobilecare.framework.service.MobileCareService;
import com.jalnerel.mobilecare.system.services.StartServiceActivity;

public class RestartServiceReceiver extends BroadcastReceiver {

	public static final String ACTION_RESTART_SERVICE = "android.action.receiver.restartservice";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Other actions are ignored, so only broadcasts carrying exactly this string trigger a
		// start.
		if (ACTION_RESTART_SERVICE.equals(action)) {
			// The action tells MobileCareService to restart its restartable components.
			Intent startIntent = new Intent(context, MobileCareService.class).setAction(ACTION_RESTART_SERVICE);
			StartServiceActivity.startServiceSafely(context, startIntent);
		}
	}

}
