/*
 * Handles the Play Store install-referrer broadcast. Every broadcast is passed on to Adjust's
 * receiver. A non-empty referrer then goes raw to InstallTracker and, reduced to its utm_source,
 * to the analytics tracker.
 */
package com.jalnerel.mobilecare.statistic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.adjust.sdk.AdjustReferrerReceiver;
import com.jalnerel.mobilecare.framework.analytics.AnalyticsTracker;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class UtmSourceReceiver extends BroadcastReceiver {

	private static final String INSTALL_REFERRER_ACTION = "com.android.vending.INSTALL_REFERRER";
	private static final String REFERRER_EXTRA = "referrer";

	/**
	 * Returns the first utm_source value, or the whole referrer when there is none. That value is
	 * emptied if it contains "not set" and URL-encoded otherwise. Example:
	 * "utm_source=google-play&utm_medium=organic" gives "google-play", and "abc def" gives
	 * "abc+def".
	 */
	private String parseUtmSource(String referer){
        String[] params;
		String utmSource = null;
		try {
			params = URLDecoder.decode(referer).split("&");
		} catch (Exception e) {
			params = null;
		}
		
		if (params == null) {
			// Fall back to decoding only '=' and '&' by hand
			params = referer.replace("%3D", "=").replace("%26", "&").split("&");
		}
		

        for(String param: params){
            String[] split = param.split("=");
            if(split.length == 2 && "utm_source".equals(split[0])){
				utmSource = split[1];
				break;
            }
        }
        if(!TextUtils.isEmpty(utmSource)){
            // Without a utm_source, the referrer is kept as received, not in its decoded form.
            referer = utmSource;
        }


		if(referer.contains("not set")) {
			referer = "";
		} else {
			try{
                referer = URLEncoder.encode(referer, "utf-8");
            }catch (UnsupportedEncodingException e){
                if(referer.contains(" ")){
                    referer = referer.replaceAll(" ", "+");
                }
            }
		}
		return referer;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		TrackerLog.trackLog("UtmSourceReceiver");

		// Forwarded before the action check, so Adjust sees every broadcast this receiver gets.
		AdjustReferrerReceiver adjustReferrer = new AdjustReferrerReceiver();
		adjustReferrer.onReceive(context, intent);

		String action = intent.getAction();
		// The Google Play Store passes a referrer string
		// which contains "utm_source" etc
		String referer = intent.getStringExtra(REFERRER_EXTRA);
		if (INSTALL_REFERRER_ACTION.equals(action) && !TextUtils.isEmpty(referer)) {
			InstallTracker.trackUtmSource(referer);
			AnalyticsTracker.getInstance().trackUtmSource(parseUtmSource(referer));
		}
	}
}
