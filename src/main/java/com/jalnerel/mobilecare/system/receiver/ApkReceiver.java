/*
 * Turns package install and removal broadcasts into EventCenter app events that carry the bare
 * package name under "param1". Installs are also counted in the weekly report.
 */
package com.jalnerel.mobilecare.system.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.message.EventCenter;
import com.jalnerel.mobilecare.weeklyreport.WeeklyReportManager;

import soltezo.storage.GameAppSettings;

public class ApkReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		LogUtils.logInfo("apk receiver");

		String action = intent.getAction();
		String appName = intent.getDataString();
		// Without a data URI there is no package to report, so the broadcast is dropped.
		if (appName == null) {
			return;
		}
		if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
			// A removal flagged as replacing is the first half of an update, so no removal event
			// is sent for it.
			if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
				// upgrade, ignore
			} else {
				// Package broadcast data has the form "package:com.example.app"; keeping the text
				// after the first colon leaves "com.example.app".
				int index = appName.indexOf(":");
				if (index != -1) {
					appName = appName.substring(index + 1);
				}
				EventCenter.getInstance().sendStringEvent("com.jalnerel.mobilecare.event.app_remove",
						"param1", appName);
			}
		} else if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
			LogUtils.logInfo("Apk add receiver");
			GameAppSettings gameAppSettings = new GameAppSettings();
			gameAppSettings.setAddEmpty(false);
			int index = appName.indexOf(":");
			if (index != -1) {
				appName = appName.substring(index + 1);
			}
			EventCenter.getInstance().sendStringEvent("com.jalnerel.mobilecare.event.app_install",
					"param1", appName);
			WeeklyReportManager.getInstance(context.getApplicationContext())
					.recordInstallApp();
		}
	}

}
