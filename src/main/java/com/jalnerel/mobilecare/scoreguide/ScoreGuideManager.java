/*
 * Decides whether to show the rating prompt and, if so, fetches its text from a remote config and
 * starts ScoreGuideActivity. maybeShow applies local gates in order: account type, earlier rating,
 * scheduled time, recent use, usage counts, cleaned bytes and network. It returns at the first
 * gate that fails. fetchAndShow requests the config from a primary URL, retries once on the backup
 * URL after an error, and then filters the reply by country and version. The suppressed flag is
 * read only when a reply arrives, so calling suppress while a request is in flight still blocks
 * the launch.
 */
package com.jalnerel.mobilecare.scoreguide;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.android.volley.VolleyError;
import com.jalnerel.mobilecare.framework.net.core.ResponseCallback;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.framework.util.LanguageManager;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.NetworkUtil;
import com.jalnerel.mobilecare.framework.util.PackageUtils;
import com.jalnerel.mobilecare.system.dao.AppPreferences;

import language.LanguageSettings;

import org.json.JSONException;
import org.json.JSONObject;

import app.account.AccountConfig;
import app.config2.AppConfig;
import clean.store.ScanPreferences;
import net.valnelor.JsonRequestHelper;

public class ScoreGuideManager {

	private Context context;
	private boolean suppressed;

	public ScoreGuideManager() {
		context = AppEnvironment.getContext();
	}

	public void maybeShow(String size, long totalInBytes, int type) {
		AccountConfig accountConfig = AccountConfig.getInstance();
		// 如果为付费用户
		if (accountConfig.isTypeOne() || accountConfig.isTypeTwo()) {
			return;
		}

		AppPreferences preferences = AppPreferences.getInstance();
		// 已经评价过不再弹
		if (preferences.isScoreGuideChecked()) {
			return;
		}
		// 没到下次弹窗的时间
		long showTime = preferences.getScoreGuideShowTime();
		if (System.currentTimeMillis() < showTime) {
			return;
		}
		// 距上次使用不足 24 小时
		long useTime = preferences.getUseAmcTime();
		long useTimeSpace =  System.currentTimeMillis() - useTime;
		if (useTimeSpace < DateUtils.DAY_IN_MILLIS) {
			return;
		}

		// 用户使用 clean 达到五次 或者 点击 Clean Me 按钮达到五次
		int cleanMeCount = ScanPreferences.getInstance().getCleanTimes();
		int cleanCount = preferences.getBoostCount();
		// It stops only when both counts are below 5; for example, cleanMeCount 2 with cleanCount
		// 5 still goes on.
		if (cleanMeCount < 5 && cleanCount < 5) {
			return;
		}

		// 清理的垃圾 至少 200 MB
		if (totalInBytes < 209715200L) {
			return;
		}

		if (!NetworkUtil.isNetworkAvailable()) {
			return;
		}

		fetchAndShow(false, size, type);

	}

	/**
	 * Takes effect only for replies that have not been handled yet; it is never reset on this
	 * instance.
	 */
	public void suppress() {
		suppressed = true;
	}

	public void fetchAndShow(final boolean backup, final String size, final int type) {
		JsonRequestHelper.getInstance().getStringAsync(
				AppConfig.getScoreConfigUrl(backup),
				new ResponseCallback<String>() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						LogUtils.logInfoTagged("scoreGuide", "onErrorResponse-->" + volleyError.getMessage());
						// Only a failed primary request falls back, so a failure of the backup
						// ends the chain instead of looping.
						if (!backup) {
							fetchAndShow(true, size, type);
						}
					}

					@Override
					public void onResponse(String response) {
						LogUtils.logInfoTagged("scoreGuide", "response-->" + response);

						if (TextUtils.isEmpty(response)) {
							return;
						}
						try {
							JSONObject jsonObject = new JSONObject(response);
							// getString throws JSONException when a key is absent, which lands in
							// the catch below and shows nothing.
							String targetCountry = jsonObject.getString("target_country");
							String targetVersion = jsonObject.getString("target_version");
							String content = jsonObject.getString("content");

							if (TextUtils.isEmpty(content)) {
								return;
							}
							String language = LanguageSettings.getInstance()
									.getLanguageCode().replace("values-", "");
							String country = LanguageManager.getInstance()
									.getLocale(language).getCountry();
							// An empty target country admits all countries; otherwise a substring
							// test is used, so "US,GB" admits a country of "US".
							if (!TextUtils.isEmpty(targetCountry)
									&& !targetCountry.contains(country)) {
								return;
							}
							if (!TextUtils.isEmpty(targetVersion)
									&& !targetVersion.equals("" + Integer
									.parseInt(PackageUtils
											.getFormattedVersionCode()))) {
								return;
							}
							if (suppressed) {
								return;
							}
							Intent intentMarket = new Intent(context, ScoreGuideActivity.class);
							// The flag lets startActivity launch from a context that is not an
							// Activity.
							intentMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intentMarket.putExtra(ScoreGuideActivity.KEY_SIZE, size);
							intentMarket.putExtra(ScoreGuideActivity.KEY_CONTENT, content);
							intentMarket.putExtra(ScoreGuideActivity.KEY_TYPE, type);

							context.startActivity(intentMarket);

						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

				}
		);

	}
}
