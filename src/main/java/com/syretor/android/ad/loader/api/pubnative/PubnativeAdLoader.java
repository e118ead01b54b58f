/*
 * Requests one native ad as JSON and builds a PubnativeAd from the first acceptable entry. The
 * generic entry points cast the config to PubnativeConfigImpl and delegate to typed overloads.
 * Each entry carries typed assets, an optional meta list with AdChoices data, and beacons whose
 * URLs sit under a nested data object. parseAd rejects entries with no assets, failed required
 * downloads or no impression beacon, and returns null for them. Missing required fields throw, and
 * the catch in parseResult turns that into a null result.
 */
package com.syretor.android.ad.loader.api.pubnative;

import android.content.Context;
import android.text.TextUtils;

import com.syretor.android.ad.Ad;
import com.syretor.android.ad.SyretorAdLoader;
import com.syretor.android.ad.util.AdUtils;
import com.syretor.android.ad.util.HashUtils;
import com.syretor.android.ad.loader.AdLoadParams;
import com.syretor.android.ad.loader.api.APIAdSourceConfig;
import com.syretor.android.ad.loader.api.ApiAdLoader;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PubnativeAdLoader extends ApiAdLoader {

    private static final String requestUrl = "http://api.pubnative.net/api/v3/native";

    public PubnativeAdLoader(Context context, PubnativeConfigImpl adConfig, AdLoadParams params) {
        super(context, requestUrl, adConfig, params);

        // Logs the config contents every time a loader is created.
        logInfo(adConfig.toString());
    }

    @Override
    protected Ad parseResult(String adJson, APIAdSourceConfig config) {
        return parseResult(adJson, (PubnativeConfigImpl) config);
    }

    @Override
    protected HashMap createRequestParams(APIAdSourceConfig apiAdSourceConfig, AdLoadParams params) {
        return buildRequestParams((PubnativeConfigImpl) apiAdSourceConfig, params);
    }

    protected HashMap<String, Object> buildRequestParams(PubnativeConfigImpl adConfig, AdLoadParams params) {
        // The token and zone id are checked before the advertising id lookup.
        if ((TextUtils.isEmpty(params.token) || TextUtils.isEmpty(params.zoneId))) {
            logInfo("ad load failed: token(%s) or zone id(%s) is empty", params.token, params.zoneId);
            return null;
        }

        HashMap<String, Object> data = new HashMap<>();

        data.put("apptoken", params.token);
        data.put("zoneid", params.zoneId);
        data.put("os", "android");
        data.put("dnt", "0");
        data.put("al", "m");

        // With no advertising id the request is abandoned. Otherwise the id is sent raw and as MD5
        // and SHA-1 digests.
        final String gaId = getAdId();

        if (TextUtils.isEmpty(gaId)) {
            logInfo("load fail, no advertising id");
            return null;
        } else {
            data.put("gid", gaId);
            data.put("gidmd5", HashUtils.md5(gaId));
            data.put("gidsha1", HashUtils.sha1(gaId));
        }

        data.put("srvi", "0");
        data.put("adcount", "1");
        data.put("bundleid", getContext().getPackageName());
        data.put("secure", "http");
        // This is the same value parseAd looks for in the first meta entry.
        data.put("mf", "contentinfo");

        return data;
    }

    /**
     * Returns null when status is not "ok" (case-insensitive), when ads is empty, when any
     * exception is thrown, or when no entry is accepted.
     */
    protected Ad parseResult(String adJson, PubnativeConfigImpl adConfig) {
        logInfo("start parse result, json=%s", adJson);
        try {
            JSONObject resultObj = new JSONObject(adJson);
            String status = resultObj.getString("status");

            if (!"ok".equalsIgnoreCase(status)) {
                logInfo("ad parse interrupt, status error!");
                return null;
            }

            JSONArray adArray = resultObj.getJSONArray("ads");
            JSONObject adObj;

            if (adArray == null || adArray.length() == 0) {
                logInfo("ad parse interrupt, ads is empty!");
                return null;
            }

            // The first accepted entry wins. An exception from parseAd leaves the loop and the
            // remaining entries are not tried.
            for (int i = 0; i < adArray.length(); i++) {
                adObj = adArray.getJSONObject(i);
                PubnativeAd adInfo = parseAd(adObj, adConfig);
                if (adInfo != null) {
                    return adInfo;
                }
            }
        } catch (Exception e) {
            logInfo("exception: %s", AdUtils.getStackTraceString(e));
        }

        return null;
    }

    /**
     * A missing or empty assets array returns null, so the next entry is tried. Missing required
     * fields throw and abort the whole response.
     */
    private PubnativeAd parseAd(JSONObject adObj, PubnativeConfigImpl adConfig) throws Exception {
        JSONArray ad_fields = adObj.optJSONArray("assets");

        if (ad_fields == null || ad_fields.length() == 0) {
            logInfo("ad parse interrupt, ad assets is empty");
            return null;
        }

        PubnativeAd ad = new PubnativeAd(this, isWeighted());

        // Read the ad's assets
        JSONObject adInfo;
        int length = ad_fields.length();
        for (int i = 0; i < length; i++) {
            adInfo = ad_fields.getJSONObject(i);
            String type = adInfo.getString("type");
            // Unknown asset types are ignored, and a later asset of the same type overwrites an
            // earlier one. Each known type needs data with url or text, or the parse throws.
            switch (type) {
                case "banner":
                    ad.setImgUrl(adInfo.getJSONObject("data").getString("url"));
                    break;

                case "description":
                    ad.setDescription(adInfo.getJSONObject("data").getString("text"));
                    break;

                case "cta":
                    ad.setCallToAction(adInfo.getJSONObject("data").getString("text"));
                    break;

                case "icon":
                    ad.setIconUrl(adInfo.getJSONObject("data").getString("url"));
                    break;

                case "title":
                    ad.setTitle(adInfo.getJSONObject("data").getString("text"));
                    break;
            }
        }

        final boolean useFresco = SyretorAdLoader.getAdLoaderConfig().frescoEnabled();

        if(!useFresco) {
            // A failed icon download always rejects the entry.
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

                    // A failed image download rejects the entry only when the cache is disabled.
                    // Otherwise it is kept without an image path.
                    if(isCacheDisabled()) return null;
                } else ad.setImgPath(imgPath);
            } else {
                logInfo("not need down img");
            }
        }

        // Only the first meta entry is examined. If its type is not contentinfo, no AdChoices data
        // is set.
        JSONArray metaInfo = adObj.optJSONArray("meta");

        if (metaInfo != null && metaInfo.length() > 0) {
            adInfo = metaInfo.getJSONObject(0);

            if ("contentinfo".equals(adInfo.getString("type"))) {
                JSONObject contentInfo = adInfo.getJSONObject("data");

                // Set ad choice info
                ad.setAdChoicesClickUrl(contentInfo.getString("link"));
                ad.setAdChoicesTxt(contentInfo.getString("text"));
                ad.setAdChoicesUrl(contentInfo.getString("icon"));  // 设置AdChoices图标逻辑地址

                if(!useFresco)
                ad.setAdChoicesPath(downloadResource(ad.getAdChoicesUrl(), "choiceIcon"));
            }
        }

        // optString yields an empty string when link is absent, so the ad is not rejected for it.
        ad.setAdClickUrl(adObj.optString("link"));  // 设置广告点击链接

        JSONArray btArray = adObj.optJSONArray("beacons");

        // Beacons are optional here, but the impression check below rejects any entry that has
        // none.
        if (btArray != null && btArray.length() > 0) {
            length = btArray.length();
            for (int j = 0; j < length; j++) {
                JSONObject btObj = btArray.getJSONObject(j);
                String btType = btObj.getString("type");

                switch (btType) {
                    case "click":
                        // Beacon URLs are nested under data, unlike the flat url field in
                        // IOmobiAdLoader.
                        ad.addAdClickedCallbackUrl(btObj.getJSONObject("data").getString("url"));
                        break;

                    case "impression":
                        ad.addAdShownCallbackUrl(btObj.getJSONObject("data").getString("url"));
                        break;
                }
            }
        }

        // An entry without an impression beacon is rejected, so the next one is tried. For
        // example, an entry with only a click beacon returns null here.
        if (ad.getAdShownCallbackUrls() == null || ad.getAdShownCallbackUrls().isEmpty()) {
            logInfo("ad parse interrupt, callback url is empty!");
            return null;
        }

        return ad;
    }
}
