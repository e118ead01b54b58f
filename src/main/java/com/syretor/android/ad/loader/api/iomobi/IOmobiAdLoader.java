/*
 * Requests native ads as JSON and turns the first usable entry into an IOmobiAd. The constructor
 * picks the endpoint, and the generic entry points cast the config to IOmobiConfigImpl.
 * parseResult checks the status, records titles into the config in debug builds, then tries the
 * ads in order. parseAd skips apps that are already installed and ads whose required assets fail
 * to download. It also throws on missing required fields, and the catch in parseResult turns that
 * throw into a null result.
 */
package com.syretor.android.ad.loader.api.iomobi;

import android.content.Context;
import android.text.TextUtils;

import com.syretor.android.ad.Ad;
import com.syretor.android.ad.SyretorAdLoader;
import com.syretor.android.ad.util.AdUtils;
import com.syretor.android.ad.loader.AdLoadParams;
import com.syretor.android.ad.loader.api.APIAdSourceConfig;
import com.syretor.android.ad.loader.api.ApiAdLoader;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class IOmobiAdLoader extends ApiAdLoader {

    private static final String prodUrl = "http://www.iomobi.com/open/index";

    private static final String testUrl = "http://test.iomobi.com/open/index";

    public IOmobiAdLoader(Context context, IOmobiConfigImpl adConfig, AdLoadParams params) {
       // An explicit mTestUrl always wins; otherwise isDebug picks the test endpoint over
       // production. For example, an empty mTestUrl with isDebug true gives testUrl.
       super(context, !TextUtils.isEmpty(adConfig.mTestUrl)? adConfig.mTestUrl : adConfig.isDebug ? testUrl : prodUrl, adConfig, params);
    }

    @Override
    protected Ad parseResult(String adJson, APIAdSourceConfig config) {
        return parseResult(adJson, (IOmobiConfigImpl) config);
    }

    @Override
    protected HashMap createRequestParams(APIAdSourceConfig apiAdSourceConfig, AdLoadParams params) {
        return buildRequestParams((IOmobiConfigImpl) apiAdSourceConfig, params);
    }

    @Override
    protected HashMap<String, String> buildHeaders() {
        return super.buildHeaders();
    }

    protected HashMap<String, Object> buildRequestParams(IOmobiConfigImpl adConfig, AdLoadParams params) {
        // Both token and zone id are required, and they are checked before the advertising id
        // lookup.
        if ((TextUtils.isEmpty(params.token) || TextUtils.isEmpty(params.zoneId))) {
            logInfo("ad load failed: token(%s) or zone id(%s) is empty", params.token, params.zoneId);
            return null;
        }

        String gaId = getAdId();

        if (TextUtils.isEmpty(gaId)) {
            logInfo("load fail, no advertising id");
            return null;
        }

        HashMap<String, Object> data = new HashMap<>();

        data.put("api_ver", "1.0.1");
        data.put("pub_id", params.token);
        data.put("zone_id", params.zoneId);

        if(!TextUtils.isEmpty(adConfig.getPkgName()))
        data.put("pkg_name", adConfig.getPkgName());

        data.put("ad_type", adConfig.getAdType());
        data.put("w", adConfig.getWidth());
        data.put("h", adConfig.getHeight());

        data.put("ad_count", "1");

        // The country is lowercased without an explicit locale, while the language uses the
        // default locale. For en_US this sends locale "us" and lan "en".
        Locale locale = Locale.getDefault();

        data.put("locale", locale.getCountry().toLowerCase());
        data.put("lan", locale.getLanguage().toLowerCase(locale));
        data.put("os", "android");

        data.put("gid", gaId);

        data.put("format", "json");

        return data;
    }

    /**
     * Returns null when status is not "success" (case-insensitive), when ads is empty, when any
     * exception is thrown, or when every ad is rejected.
     */
    protected Ad parseResult(String adJson, IOmobiConfigImpl adConfig) {
        logInfo("start parse result, json=%s", adJson);
        try {
            JSONObject resultObj = new JSONObject(adJson);
            // getString throws if status is missing, and the catch below turns that into a null
            // result.
            String status = resultObj.getString("status");

            if (!"success".equalsIgnoreCase(status)) {
                logInfo("ad parse interrupt, status error!");
                return null;
            }

            JSONArray adArray = resultObj.getJSONArray("ads");
            JSONObject adObj;

            if (adArray.length() == 0) {
                logInfo("ad parse interrupt, ads is empty!");
                return null;
            }

            // record the ad titles when debugging
            if (AdUtils.isDebug()) {
                // A "\r\n" entry goes in before each batch except the first, so titles from
                // successive responses stay grouped in the shared mTitle list.
                if(!adConfig.mTitle.isEmpty()) adConfig.mTitle.add("\r\n");
                for (int i = 0; i < adArray.length(); i++) {
                    adObj = adArray.getJSONObject(i);
                    // In debug builds a missing title on any entry throws here and discards the
                    // whole response, including entries that would have parsed.
                    adConfig.mTitle.add(adObj.getString("title"));
                }
            }

            IOmobiAd ad;
            // The first accepted ad wins. An exception from parseAd leaves the loop, so later
            // entries are not tried.
            for (int i = 0; i < adArray.length(); i++) {
                adObj = adArray.getJSONObject(i);
                ad = parseAd(adObj, adConfig);
                if (ad != null) {
                    return ad;
                }
            }
        } catch (Exception e) {
            logInfo("exception: %s", AdUtils.getStackTraceString(e));
        }

        return null;
    }

    /**
     * Returning null skips this entry and lets the caller try the next one. Throwing instead
     * aborts the whole response. title, description, cta, click_url, icon, image and beacons are
     * all required through getString and getJSONArray.
     */
    private IOmobiAd parseAd(JSONObject adObj, IOmobiConfigImpl adConfig) throws Exception{
        logInfo("parse one: %s", adObj.toString());

        String pkgName = adObj.optString("pkg_name");

        // A non-empty label from getAppLabel is taken to mean the package is installed.
        String appName = getAppLabel(pkgName);

        if(!TextUtils.isEmpty(appName)){
            logInfo("This app has installed(name: %s), skip", appName);
            return null;
        }

        IOmobiAd ad = new IOmobiAd(this, isWeighted());

        ad.setTitle(adObj.getString("title"));// 设置广告标题
        ad.setDescription(adObj.getString("description"));// 设置广告描述文案
        ad.setCallToAction(adObj.getString("cta"));// 设置广告行动/呼吁按钮（Call To Action）
        ad.setAdClickUrl(adObj.getString("click_url"));// 设置广告点击链接

        // When frescoEnabled is true nothing is downloaded here and only the URLs are stored.
        final boolean useFresco = SyretorAdLoader.getAdLoaderConfig().frescoEnabled();

        ad.setIconUrl(adObj.getString("icon"));
        ad.setImgUrl(adObj.getString("image"));

        if(!useFresco) {
            // A failed icon download always rejects the ad.
            if (adConfig.needLoadIcon()) {
                String icnPath = downloadResource(ad.getIconUrl(), "icon");
                if (TextUtils.isEmpty(icnPath)) {
                    logInfo("icon download fail(title: %s), skip", ad.getTitle());
                    return null;
                }

                ad.setIconPath(icnPath);
            }

            if (adConfig.needLoadImage()) {
                String imgPath = downloadResource(ad.getImgUrl(), "image");
                if (TextUtils.isEmpty(imgPath)) {
                    logInfo("image download fail(title: %s), skip", ad.getTitle());

                    // A failed image download rejects the ad only when the cache is disabled.
                    // Otherwise the ad is kept without an image path.
                    if(isCacheDisabled()) return null;
                } else ad.setImgPath(imgPath);
            }
        }

        // ad_choices is optional. Its missing fields become empty strings through optString.
        final JSONObject aciObj = adObj.optJSONObject("ad_choices");

        if (aciObj != null) {
            ad.setAdChoicesTxt(aciObj.optString("text"));  // 设置AdChoices文本
            ad.setAdChoicesClickUrl(aciObj.optString("link"));  // 设置AdChoices跳转link
            ad.setAdChoicesUrl(aciObj.optString("icon"));  // 设置AdChoices图标逻辑地址

            if(!useFresco)
            ad.setAdChoicesPath(downloadResource(ad.getAdChoicesUrl(), "choiceIcon"));
        }

        JSONArray btArray = adObj.getJSONArray("beacons");
        int count = btArray.length();
        String btType;

        for (int j = 0; j < count; j++) {
            JSONObject btObj = btArray.getJSONObject(j);
            btType = btObj.getString("type");
            // Beacon types other than click and impression are ignored. Each beacon needs both a
            // type and a url, or the parse throws.
            switch (btType) {
                case "click":
                    ad.addAdClickedCallbackUrl(btObj.getString("url"));
                    break;
                case "impression":
                    ad.addAdShownCallbackUrl(btObj.getString("url"));
                    break;
            }
        }

        return ad;
    }
}
