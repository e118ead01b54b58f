/*
 * Wraps an ongoing notification built by NotifyBuilder on layout m2, created only through the four
 * static factories, each with its own fixed id and a small icon chosen from the promo state. The
 * constructor wires the remote views and tap intent once; both update methods then write a title
 * and text into the views and call show, so each update re-posts the same id with new content.
 */
package com.jalnerel.mobilecare.statusbar;

import android.app.Notification;
import android.content.Intent;
import android.widget.RemoteViews;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.main.ui.WelcomeActivity;
import com.jalnerel.mobilecare.system.dao.AppPreferences;

public class StatusBarNotice {
	private RemoteViews remoteViews;
	private NotifyBuilder builder = new NotifyBuilder();
	
	/**
	 * 初始化公用view
	 * @param id notice id;
	 */
	private StatusBarNotice(int id) {
		this(id, R.mipmap.m3);
	}
	
	public static StatusBarNotice createBoostNotice() {
		return new StatusBarNotice(1020, getIconResource());
	}
	
	public static StatusBarNotice createScanNotice() {
		return new StatusBarNotice(1012, getIconResource());
	}
	
	public static StatusBarNotice createJunkNotice() {
		return new StatusBarNotice(1021, getIconResource());
	}
	
	public static StatusBarNotice createBatteryNotice() {
		return new StatusBarNotice(1013, getIconResource());
	}
	
	/**
	 * Promo state 2 gives n3, and 0 or any other value gives m3, the same choice CleanResultNotice
	 * makes.
	 */
	private static int getIconResource() {
		AppPreferences preferences = AppPreferences.getInstance();
		int id = R.mipmap.m3;
		switch (preferences.getPromoState()) {
		case 0:
			id = R.mipmap.m3;
			break;
		case 2:
			id = R.mipmap.n3;
			break;

		default:
			id = R.mipmap.m3;
			break;
		}
		return id;
	}
	
	/**
	 * 更新通知语
	 */
	public void updateNotice(String msg, String text) {
			// Unlike updateNoticeText, the ticker shows msg and default sound is requested.
			builder.setTicker(msg);
			builder.setDefaults(Notification.DEFAULT_SOUND);
			remoteViews.setTextViewText(R.id.tj, msg);
			remoteViews.setTextViewText(R.id.Lg, text);
			builder.show();
	}

	/**
	 * 更新通知语
	 */
	public void updateNoticeText(String msg, String text) {
		remoteViews.setTextViewText(R.id.tj, msg);
		remoteViews.setTextViewText(R.id.Lg, text);
		builder.setTicker(text);
		builder.show();
	}
	
	/**
	 * @param id 通知id
	 * @param icon 图标id
	 */
	private StatusBarNotice(int id, int icon) {
		builder.setNotifyId(id);
		builder.setOngoingMode(true);
		remoteViews = builder.createRemoteViews(R.layout.m2);
		Intent intent = new Intent();
		// Only ids other than the junk notice 1021 get WelcomeActivity as the tap target; 1021
		// instead gets image I4 in the layout.
		if (id == 1021) {
			remoteViews.setImageViewResource(R.id.xa , R.mipmap.I4);
		} else {
			intent.setClass(AppEnvironment.getContext(), WelcomeActivity.class);
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		builder.setContentIntent(intent);
		builder.setSmallIcon(icon);
	}

}
