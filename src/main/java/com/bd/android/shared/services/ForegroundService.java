package com.bd.android.shared.services;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import androidx.annotation.Nullable;

import binder.ServiceBinder;

import com.bd.android.shared.R;

import app.notification.NotificationHelper;

public class ForegroundService extends Service {
	private static int instanceCount = 0;
	private final ServiceBinder<ForegroundService> serviceBinder = new ServiceBinder<>();

	/**
	 * Puts the given service in the foreground with the builder's notification,
	 * on API 26 and above only.
	 * @param service the service having been started from {@code startForegroundService}
	 * @param notificationBuilder the usual {@link NotificationCompat} builder
	 */
	public static void startForegroundCompat(Service service, NotificationCompat.Builder notificationBuilder) {
		// Below API 26 nothing happens. A service started with startForegroundService must call
		// startForeground soon after starting.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			service.startForeground(9999, notificationBuilder.build());
	}

	public static int getInstanceCount() { return instanceCount; }

	public void startForegroundNotification(Intent targetIntent) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// start the target as a foreground service, then put this service in the foreground too
			ContextCompat.startForegroundService(this, targetIntent);

			// Uses the same id 9999 as startForegroundCompat, so both calls share one notification
			// slot.
			startForeground(9999, NotificationHelper.createLaunchNotification(this,
					R.string.foreground_service_notification).build());
		}
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		// Set on every bind so the binder always returns this instance.
		serviceBinder.setService(this);

		return serviceBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Counts live instances; onCreate and onDestroy both run on the main thread.
		++instanceCount;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		--instanceCount;
	}
}
