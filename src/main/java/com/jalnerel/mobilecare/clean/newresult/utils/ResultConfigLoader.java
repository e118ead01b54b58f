/*
 * Builds the result-page item list from a JSON config and publishes it as side effects.
 * parseConfig filters each entry and converts it to a CleanResult, stores the count of kept
 * native-ad entries in AdConfigStore and hands the list to AppInfoDao.replaceAll.
 * loadDefaultPromotions runs this synchronously on a built-in JSON without targeting filters and
 * returns the list. reloadAsync fetches the config on a new thread with filters on and discards
 * the returned list, so fetched items reach the app only through those two stores.
 */
package com.jalnerel.mobilecare.clean.newresult.utils;

import android.os.Build;
import android.text.TextUtils;

import com.jalnerel.mobilecare.ad.adload.AdConfigStore;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.pruductpromotion.dao.PromotionConfig;

import cleanresult.CleanResult;
import cleanresult.CleanResultResponse;
import app.config2.AppConfig;
import app.dao.AppInfoDao;
import net.valnelor.JsonRequestHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResultConfigLoader {

    /**
     * Returns null when the JSON is null or its data array is empty. If a required key is missing
     * or mistyped partway through, the JSONException is caught and the items gathered so far are
     * returned, without updating AdConfigStore or AppInfoDao.
     */
    private static List<CleanResult> parseConfig(JSONObject jsonObject, boolean needFilter) {
        if (jsonObject == null) return null;
        List<CleanResult> cleanResultList = new ArrayList<>();
        CleanResultResponse cleanResultResponse = new CleanResultResponse();
        JSONArray resultArray;
        try {
            int weeklyState = jsonObject.getInt("weekly_report");
            PromotionConfig promotionConfig = new PromotionConfig();
            promotionConfig.setWeeklyReportStatus(String.valueOf(weeklyState));
            resultArray = jsonObject.getJSONArray("data");
            cleanResultResponse.setTotal(weeklyState);
            if (resultArray == null || resultArray.length() == 0) {
                return null;
            }
            int nativeAdCount = 0;
            for (int i = 0; i < resultArray.length(); i++) {
                JSONObject itemJsonObject = resultArray.getJSONObject(i);
                if (needFilter) {
                    JSONObject targetJson = itemJsonObject.getJSONObject("target_country");
                    int state = targetJson.getInt("state");
                    // true when the item is filtered out by its country rule
                    boolean countryFilterState =
                            (state == 0 && TargetFilter.matchesCountryList(targetJson.getString("country_list")))
                                    || (state == 1 && !TargetFilter.matchesCountryList(targetJson.getString("country_list")));
                    // State 0 drops an item whose country list matches the device, state 1 drops
                    // one whose list does not match, and any other state never drops by country.
                    // Since an empty list always matches, state 0 with an empty list drops the
                    // item and state 1 with an empty list keeps it.
                    if (countryFilterState ||
                            !TargetFilter.matchesSdkRange(itemJsonObject.getString("target_version")) ||
                            !TargetFilter.matchesIdList(itemJsonObject.getString("license"))) {
                        continue;
                    }
                }
                CleanResult cleanResult = new CleanResult();
                String type = itemJsonObject.getString("type");
                try {
                    // An entry without min_sdk throws here and the inner catch keeps it, as
                    // happens for every built-in default entry. Only promotion items are dropped
                    // when the running SDK is below min_sdk, and a dropped item is not counted.
                    int minSdk = itemJsonObject.getInt("min_sdk");
                    if (TextUtils.equals(type, "promotion")) {
                        if (Build.VERSION.SDK_INT < minSdk) {
                            continue;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String childType = itemJsonObject.getString("child_type");
                cleanResult.setType(type);
                cleanResult.setChildType(childType);
                cleanResult.setIconUrl(itemJsonObject.getString("icon_url"));
                cleanResult.setTitle(itemJsonObject.getString("title"));
                cleanResult.setDesc(itemJsonObject.getString("desc"));
                cleanResult.setUrl(itemJsonObject.getString("url"));
                cleanResult.setWeeklyReport(weeklyState);
                cleanResultList.add(cleanResult);
                // Counted only for kept items, so the built-in config yields 2.
                if ("ads".equals(type) && "ad_native".equals(childType)) {
                    nativeAdCount++;
                }
            }
            AdConfigStore.getInstance().setNativeAdCount(nativeAdCount);
            cleanResultResponse.setItems(cleanResultList);
            new AppInfoDao(AppEnvironment.getContext()).replaceAll(cleanResultList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return cleanResultList;
    }

    /**
     * Built-in fallback with two native-ad entries and two module entries, app_manager and
     * feedback, each with empty targeting and display fields.
     */
    private static final String DEFAULT_CONFIG_JSON = "{\"weekly_report\":\"1\",\"data\":[{\"target_country\":{\"state\":\"2\",\"country_list\":\"\"},\"target_version\":\"\",\"license\":\"\",\"type\":\"ads\",\"child_type\":\"ad_native\",\"icon_url\":\"\",\"title\":\"\",\"desc\":\"\",\"url\":\"\"},{\"target_country\":{\"state\":\"2\",\"country_list\":\"\"},\"target_version\":\"\",\"license\":\"\",\"type\":\"module\",\"child_type\":\"app_manager\",\"icon_url\":\"\",\"title\":\"\",\"desc\":\"\",\"url\":\"\"},{\"target_country\":{\"state\":\"2\",\"country_list\":\"\"},\"target_version\":\"\",\"license\":\"\",\"type\":\"ads\",\"child_type\":\"ad_native\",\"icon_url\":\"\",\"title\":\"\",\"desc\":\"\",\"url\":\"\"},{\"target_country\":{\"state\":\"2\",\"country_list\":\"\"},\"target_version\":\"\",\"license\":\"\",\"type\":\"module\",\"child_type\":\"feedback\",\"icon_url\":\"\",\"title\":\"\",\"desc\":\"\",\"url\":\"\"}]}";

    public static List<CleanResult> loadDefaultPromotions() {
        try {
            JSONObject jsonObject = new JSONObject(DEFAULT_CONFIG_JSON);
            List<CleanResult> cleanResultList = parseConfig(jsonObject, false);
            // parseConfig may return null, so this path always hands back a non-null list, which
            // is empty on any failure.
            if (cleanResultList == null) {
                return new ArrayList<>();
            }
            return cleanResultList;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    public static void reloadAsync() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                // Runs on its own thread so the blocking network request stays off the caller's
                // thread.
                fetchConfig(false);
            }
        }.start();
    }

    private static void fetchConfig(boolean forceLocal) {
        JSONObject result;
        try {
            if (!forceLocal) {
                // getResultConfigUrl(true) is tried first, and getResultConfigUrl(false) only if
                // the first yields null. A null from both reaches parseConfig, which then changes
                // nothing.
                result = JsonRequestHelper.getInstance().getJsonObject(AppConfig.getResultConfigUrl(true));
                if (result == null) {
                    result = JsonRequestHelper.getInstance().getJsonObject(AppConfig.getResultConfigUrl(false));
                }
            } else {
                result = JsonRequestHelper.getInstance().getJsonObject(AppConfig.getResultConfigUrl(false));
            }
            parseConfig(result, true);
        } catch (ExecutionException e) {
            e.printStackTrace();
            // An ExecutionException on the first pass retries once with forceLocal true, which
            // fetches only getResultConfigUrl(false). The retry passes true, so it cannot recurse
            // again.
            if (!forceLocal) {
                fetchConfig(true);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
