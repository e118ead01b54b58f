/*
 * Tracks whether an alarm clock is ringing. It matches broadcast actions from many clock apps and
 * stores the result in the shared alarmActive flag on CallStateManager. Alert actions set the
 * flag, done or killed actions clear it, and any other action leaves it unchanged.
 */
package com.jalnerel.mobilecare.system.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalnerel.mobilecare.framework.util.LogUtils;

import phonestate.CallStateManager;

public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		LogUtils.logError(action);
		// Actions are compared exactly and case-sensitively, so each clock variant needs its own
		// entry. An action that matches neither list falls through without touching the flag.
		if (action.equals("com.android.deskclock.ALARM_ALERT")
				|| action.equals("com.android.alarmclock.ALARM_ALERT")
				|| action.equals("com.lge.clock.alarmclock.ALARM_ALERT")
				|| action.equals("com.samsung.sec.android.clockpackage.alarm.ALARM_ALERT")
				|| action.equals("com.sonyericsson.alarm.ALARM_ALERT")
				|| action.equals("com.htc.android.worldclock.intent.action.ALARM_ALERT")
				|| action.equals("com.htc.android.worldclock.ALARM_ALERT")
				|| action.equals("com.htc.worldclock.ALARM_ALERT")
				|| action.equals("com.lenovomobile.deskclock.ALARM_ALERT")
				|| action.equals("com.cn.google.AlertClock.ALARM_ALERT")
				|| action.equals("com.lenovo.deskclock.ALARM_ALERT")
				|| action.equals("com.oppo.alarmclock.alarmclock.ALARM_ALERT")
				|| action.equals("com.zdworks.android.zdclock.ACTION_ALARM_ALERT")) {
			LogUtils.logError("ALARM_ALERT");
			// The flag lives on the CallStateManager singleton, so other code reads the last alarm
			// state from there rather than from this receiver.
			CallStateManager.getInstance().alarmActive = true;
		} else if (action.equals("com.android.deskclock.ALARM_DONE")
				|| action.equals("com.Android.deskclock.ALARM_DONE")
				|| action.equals("com.lge.clock.alarmclock.ALARM_DONE")
				|| action.equals("com.samsung.sec.android.clockpackage.alarm.ALARM_DONE")
				|| action.equals("com.sonyericsson.alarm.ALARM_DONE")
				|| action.equals("com.htc.android.worldclock.ALARM_DONE")
				|| action.equals("com.htc.worldclock.ALARM_DONE")
				|| action.equals("com.lenovomobile.deskclock.ALARM_DONE")
				|| action.equals("com.cn.google.AlertClock.ALARM_DONE")
				|| action.equals("com.htc.android.worldclock.intent.action.ALARM_DONE")
				|| action.equals("com.lenovo.deskclock.ALARM_DONE")
				|| action.equals("com.oppo.alarmclock.alarmclock.ALARM_DONE")
				|| action.equals("com.android.alarmclock.alarm_killed")
				|| action.equals("alarm_killed")) {
			// Kill notices count as a finished alarm, so a killed alarm clears the flag the same
			// way a dismissed one does.
			LogUtils.logError("ALARM_DONE");
			CallStateManager.getInstance().alarmActive = false;
		}

	}
}
