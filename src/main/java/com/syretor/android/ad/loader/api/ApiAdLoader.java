/*
 * Fetches ads over HTTP on a background thread and hands the response text to a subclass parser.
 * doLoad builds headers, then either posts buildPostParams for SnmiConfigImpl configs or sends a
 * GET to a URL built from createRequestParams. It ends in onAdLoaded or onAdLoadFail, unless the
 * loader was destroyed meanwhile. getAdId supplies subclasses with the advertising id, cached in
 * memory, kept on disk through AdIdStore and refreshed from Google Play services.
 */
package com.syretor.android.ad.loader.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.syretor.android.ad.Ad;
import com.syretor.android.ad.SyretorAdLoader;
import com.syretor.android.ad.store.AdIdStore;
import com.syretor.android.ad.http.AdHttpClient;
import com.syretor.android.ad.util.AdUtils;
import com.syretor.android.ad.loader.AbstractAdLoader;
import com.syretor.android.ad.loader.AdLoadParams;
import com.syretor.android.ad.loader.api.snmi.SnmiConfigImpl;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

/**
 * Base for ad sources fetched over HTTP. Subclasses supply the parameters and turn the response
 * text into an Ad via parseResult.
 */
public abstract class ApiAdLoader<CONFIG extends APIAdSourceConfig> extends AbstractAdLoader<CONFIG> {

    private final String baseUrl;
    /**
     * Static, so one cached id is shared by every ApiAdLoader instance of any subclass.
     */
    public static String cachedAdId;

    protected ApiAdLoader(Context context, String baseUrl, CONFIG config, AdLoadParams loadParams) {
        super(context, config, loadParams);
        this.baseUrl = baseUrl;
    }

    /**
     * Returning null makes the GET load fail; an empty map requests baseUrl unchanged.
     */
    protected abstract HashMap<String, Object> createRequestParams(CONFIG config, AdLoadParams loadParams);
    /**
     * Used only for SnmiConfigImpl sources, which are posted. Other sources use createRequestParams.
     */
    protected HashMap<String, String> buildPostParams(CONFIG config, AdLoadParams loadParams) {
        return null;
    }
    protected abstract Ad parseResult(String res, CONFIG config);

    /**
     * Null means no extra headers, and doLoad then starts from an empty map.
     */
    protected HashMap<String, String> buildHeaders() {
        return null;
    }

    /**
     * Looks in memory, then on disk, then asks Play services. With no stored id the fetch runs in
     * this call and blocks, so the call needs a background thread; a failed fetch returns null and
     * caches nothing. With a stored id, that id is returned at once while a background task
     * fetches again and saves only a different, non-empty value.
     */
    public String getAdId() {
        String adId = cachedAdId;
        if (!TextUtils.isEmpty(adId)) {
            return adId;
        }

        adId = AdIdStore.getInstance().loadAdIdFromDisk();
        if (TextUtils.isEmpty(adId)) {
            adId = fetchAdvertisingId();
            if(!TextUtils.isEmpty(adId)) {
                AdIdStore.getInstance().saveAdId(adId);
                cachedAdId = adId;
            }
        } else {
            // use the stored id now and refresh it in the background
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    String aid = fetchAdvertisingId();
                    if(!TextUtils.isEmpty(aid) && !aid.equals(cachedAdId)) {
                        AdIdStore.getInstance().saveAdId(aid);
                        cachedAdId = aid;
                    }
                }
            });
            cachedAdId = adId;
        }

        return adId;
    }

    /**
     * Reads the disk only, skipping the memory cache and any fetch.
     */
    protected String getStoredAdId() {
        return AdIdStore.getInstance().loadAdIdFromDisk();
    }

    @Override
    protected void doLoad(final CONFIG adLoaderConfig, final AdLoadParams loadParams) {
        new Thread() {
            @Override
            public void run() {
                HashMap<String, String> headers = buildHeaders();
                if (headers == null) {
                    headers = new HashMap<>();
                }
                // A User-Agent set by the subclass wins; otherwise the global config's value is
                // used when it is non-empty.
                if (!headers.containsKey("User-Agent")) {
                    String ua = SyretorAdLoader.getAdLoaderConfig().getUserAgent();
                    if (!TextUtils.isEmpty(ua)) {
                        headers.put("User-Agent", ua);
                    }
                }

                String res = null;

                try {
                    if (adLoaderConfig instanceof SnmiConfigImpl) {
                        HashMap<String, String> params = buildPostParams(adLoaderConfig, loadParams);
                        // Posts the form params; the headers map built above is used only by the
                        // GET branch.
                        res = AdHttpClient.post(baseUrl, null, params);
                    } else {
                        String url = buildUrl(adLoaderConfig, loadParams);
                        if (TextUtils.isEmpty(url)) {
                            // A null URL fails here, before the destroyed check below is reached.
                            onAdLoadFail();
                            return;
                        }
                        logInfo("loadAdOnUIThread()-> url: %s", url);
                        res = AdHttpClient.get(url, headers);
                    }
                } catch (Exception e) {
                    // Exceptions are only logged; res stays null, so the code below reports
                    // failure.
                    logInfo("loadAdOnUIThread()-> %s: exception: %s", adLoaderConfig.getAdSourceId(), AdUtils.getStackTraceString(e));
                }

                // After destroy no callback is sent, whatever the response was.
                if (!isDestroyed()) {
                    logInfo("loadAdOnUIThread()-> %s: result: %s", adLoaderConfig.getAdSourceId(), res);

                    if (!TextUtils.isEmpty(res)) {
                        Ad ad = parseResult(res, adLoaderConfig);
                        if (ad != null) {
                            onAdLoaded(ad);
                            return;
                        }
                    }

                    // Reached on an empty response, on an exception, or when parseResult returns
                    // null.
                    onAdLoadFail();
                }
            }
        }.start();
    }

    /**
     * Returns null when Play services throws, for example when called on the main thread or when
     * the service is unavailable.
     */
    private String fetchAdvertisingId() {
        AdvertisingIdClient.Info adInfo = null;
        try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getContext());
            logInfo("getAdvertisingIdInfo success");
        } catch (Exception e) {
            logInfo("getAdvertisingIdInfo fail");
            e.printStackTrace();
        }
        return adInfo != null ? adInfo.getId() : null;
    }

    private String buildUrl(CONFIG adLoaderConfig, AdLoadParams loadParams) {
        HashMap<String, Object> params = createRequestParams(adLoaderConfig, loadParams);
        if (params == null) {
            return null;
        }

        // Query order follows HashMap iteration, so it is not fixed.
        StringBuilder urlBuilder = new StringBuilder(baseUrl);

        if (!params.isEmpty()) {
            for (String key : params.keySet()) {
                appendParam(urlBuilder, key, params.get(key));
            }
        }

        return urlBuilder.toString();
    }

    private void appendParam(StringBuilder urlBuilder, String key, Object value) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        // Uses "?" for the first parameter and "&" after it, also when baseUrl already has a
        // query; e.g. base "/ad" with a=1 and b=null gives "/ad?a=1&b=".
        if (urlBuilder.toString().contains("?")) {
            urlBuilder.append("&");
        } else {
            urlBuilder.append("?");
        }
        // UTF-8 is always supported by Java, so the catch below is not reached.
        try {
            urlBuilder.append(URLEncoder.encode(key, "UTF-8"));
            urlBuilder.append("=");
            // A null or empty value leaves the key with an empty value.
            if (value != null && !TextUtils.isEmpty(value.toString())) {
                urlBuilder.append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
            }
        } catch (UnsupportedEncodingException ignore) {
        }
    }

    /**
     * Returns the installed app's label for pkgName, or "" when the name is empty or the lookup
     * throws, such as for a package that is not installed.
     */
    protected String getAppLabel(String pkgName) {
        if (TextUtils.isEmpty(pkgName)) {
            return "";
        }

        try {
            PackageManager packageManager = getContext().getPackageManager();
            return packageManager.getApplicationInfo(pkgName, PackageManager.GET_META_DATA).loadLabel(packageManager).toString();
        } catch (Exception e) {
            return "";
        }
    }

}
