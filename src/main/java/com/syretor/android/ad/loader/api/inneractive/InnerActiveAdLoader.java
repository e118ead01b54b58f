/*
 * Builds the request map for an HTML ad endpoint and turns the response body into an
 * InnerActiveAd. The inherited ApiAdLoader entry points createRequestParams and parseResult cast
 * the generic config to InnerActiveConfigImpl and delegate to typed overloads. The response is not
 * parsed: any non-empty body is stored whole as the ad's HTML.
 */
package com.syretor.android.ad.loader.api.inneractive;

import android.content.Context;
import android.text.TextUtils;

import com.syretor.android.ad.Ad;
import com.syretor.android.ad.util.HashUtils;
import com.syretor.android.ad.util.NetworkUtils;
import com.syretor.android.ad.loader.AdLoadParams;
import com.syretor.android.ad.loader.api.APIAdSourceConfig;
import com.syretor.android.ad.loader.api.ApiAdLoader;

import java.util.HashMap;

public class InnerActiveAdLoader extends ApiAdLoader {

    private static final String requestUrl = "http://m2m1.inner-active.mobi/simpleM2M/clientRequestEnhancedHtmlAd";

    public InnerActiveAdLoader(Context context, InnerActiveConfigImpl adConfig, AdLoadParams params) {
        super(context, requestUrl, adConfig, params);
    }

    @Override
    protected Ad parseResult(String adJson, APIAdSourceConfig config) {
        // The cast throws ClassCastException if the config has any other type.
        return parseResult(adJson, (InnerActiveConfigImpl) config);
    }

    @Override
    protected HashMap createRequestParams(APIAdSourceConfig apiAdSourceConfig, AdLoadParams params) {
        return buildRequestParams((InnerActiveConfigImpl) apiAdSourceConfig, params);
    }

    @Override
    protected HashMap<String, String> buildHeaders() {
        return super.buildHeaders();
    }

    /**
     * Returns null, after logging why, when the zone id is empty or no advertising id is
     * available. Otherwise the map holds a mix of String, Integer and Boolean values.
     */
    protected HashMap<String, Object> buildRequestParams(InnerActiveConfigImpl adConfig, AdLoadParams params) {
        if (TextUtils.isEmpty(params.zoneId)) {
            logInfo("ad load failed: zone id(%s) is empty", params.zoneId);
            return null;
        }

        String gaId = getAdId();

        if (TextUtils.isEmpty(gaId)) {
            logInfo("load fail, no advertising id");
            return null;
        }

        HashMap<String, Object> data = new HashMap<>();

        String pkgName = getContext().getPackageName();
        if (!TextUtils.isEmpty(pkgName))
            data.put("bid", pkgName);

        data.put("aid", params.zoneId);
        data.put("v", "Sm2m-2.2.0");
        // These values are stored as boxed int and boolean, not as strings.
        data.put("f", 20);//int
        data.put("fs", false);//boolean

        // Requested size comes from the config, not from the view.
        data.put("rw", adConfig.getWidth());
        data.put("rh", adConfig.getHeight());

        if (!TextUtils.isEmpty(gaId)) {
            // The advertising id is sent as-is and also as MD5 and SHA-1 digests from HashUtils.
            data.put("aaid", gaId);
            data.put("amd", HashUtils.md5(gaId));
            data.put("asha", HashUtils.sha1(gaId));
        }

        String appName = "Demo Guard";
        if (!TextUtils.isEmpty(appName))
            data.put("appName", appName);//String

        data.put("dnt", false);//Boolean

        // The network type is added only when NetworkUtils reports a non-empty value.
        String network = NetworkUtils.getNetworkType(getContext());
        if (!TextUtils.isEmpty(network)) {
            data.put("nt", network);//String
        }

        return data;
    }

    /**
     * Any non-empty body becomes an ad, whatever its content. An empty or null body yields null.
     */
    protected Ad parseResult(String adJson, InnerActiveConfigImpl config) {
        logInfo("start parse result, json=%s", adJson);
        if (TextUtils.isEmpty(adJson)) {
            logInfo("ad load failed, result is empty!");
            return null;
        }

        InnerActiveAd ad = new InnerActiveAd(this, isWeighted());

        // Type 1 is the only value InnerActiveAd.displayImage will render.
        ad.setType(1);
        ad.setAdHtml(adJson);

        return ad;
    }
}
