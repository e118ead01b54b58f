/*
 * Starts SyretorAdLoader with a remote config URL, a twelve-hour update check and the bundled
 * ad_config raw text as the first config. It then installs a tracker that only logs. The singleton
 * keeps the Context from the first getInstance call, and contexts passed later are ignored.
 */
package com.jalnerel.mobilecare.ad.adload;

import android.content.Context;

import com.syretor.android.ad.AdLoaderConfig;
import com.syretor.android.ad.AdTracker;
import com.syretor.android.ad.SyretorAdLoader;
import app.config2.AppConfig;
import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.util.LogUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AdInitHelper {
	private static volatile AdInitHelper instance;
	private Context context;
	private final String logTag = "zl-AdInitHelper--";

	private AdInitHelper(Context context) {
		this.context = context;
	}

	public static AdInitHelper getInstance(Context context) {
		if (instance==null){
			synchronized (AdInitHelper.class){
				if (instance==null){
					instance = new AdInitHelper(context);
				}
			}
		}
		return instance;
	}

	public void init(boolean debugMode) {
		AdLoaderConfig.Builder builder = new AdLoaderConfig.Builder(context);
		builder.isDebug(debugMode);
		builder.setAdConfigUpdateUrl(AppConfig.getAdConfigUrl());
		// 1000*60*60*12 = 43,200,000 ms, which is twelve hours and fits in an int.
		builder.setAdConfigUpdateCheckIntervalTime(1000 * 60 * 60 * 12);
		builder.isRemoval(true);
		builder.oneByOne(false);
		builder.setChannel("GooglePlay");
		SyretorAdLoader.init(context, builder.build(), loadConfigText(),debugMode);
		// The tracker is installed after init returns. Its callbacks only write log lines under
		// logTag, and onAdLoadInvoke, onAdImpression and onAdRepeated do nothing.
		SyretorAdLoader.setAdTracker(new AdTracker() {

			@Override
			public void onAdLoadStart(String adPosition) {
				LogUtils.logInfoTagged(logTag, "onAdLoadStart()--adPosition:"+adPosition);

			}

			@Override
			public void onAdLoadInvoke(String adPosition) {

			}

			@Override
			public void onAdLoadCompleted(String adPosition, String source, int availability) {
				LogUtils.logInfoTagged(logTag, "onAdLoadCompleted()--adPosition:"+adPosition+"---adSource:"+source+"---adNumber:"+availability);

			}

			@Override
			public void onAdLoad(String adPosition, String source, int availability) {
				LogUtils.logInfoTagged(logTag, "onAdLoad()--adPosition:"+adPosition+"---adSource:"+source+"---adNumber:"+availability);
			}

			@Override
			public void onAdClicked(String adPosition, String source) {
				LogUtils.logInfoTagged(logTag, "onAdLoadStart()--adPosition:"+adPosition+"---adSource:"+source);

			}

			@Override
			public void onAdImpression(String adPosition, String source) {

			}

			@Override
			public void onAdRepeated(String adPosition, String source, int availability) {

			}
		});
	}

	/**
	 * Joins lines with no separator, removes every tab and trims the result. If reading fails, it
	 * returns "" instead of the partial text.
	 */
	private String loadConfigText() {
		InputStream inputStream = context.getResources().openRawResource(R.raw.ad_config);
		if (inputStream == null) {
			return "";
		}
		StringBuilder stringBuilder = new StringBuilder();

		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
		String line;
		try {
			while ((line = bufferedReader.readLine()) != null) {
				stringBuilder.append(line);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		return stringBuilder.toString().replaceAll("\t", "").trim();
	}
}
