package com.syretor.android.ad.loader.api.snmi;

import android.content.Context;
import android.text.TextUtils;

import com.syretor.android.ad.Ad;
import com.syretor.android.ad.loader.AdLoadParams;
import com.syretor.android.ad.loader.api.ApiAdLoader;

import java.util.HashMap;

import app.config2.AppConfig;

/**
 * Posts an ad request to the Snmi API and shows the HTML it answers.
 */
public class SnmiAdLoader extends ApiAdLoader<SnmiConfigImpl> {
    public SnmiAdLoader(Context context, SnmiConfigImpl config, AdLoadParams params) {
        super(context, AppConfig.getSnmiAdUrl(), config, params);
    }

    /**
     * Snmi requests are posted (buildPostParams), so no url parameters are built.
     */
    @Override
    protected HashMap<String, Object> createRequestParams(SnmiConfigImpl config, AdLoadParams params) {
        return null;
    }

    @Override
    protected HashMap<String, String> buildPostParams(SnmiConfigImpl config, AdLoadParams params) {
        HashMap<String, String> data = new HashMap<>();
        data.put("zone_id", params.zoneId);
        data.put("token", params.token);
        data.put("bundle_id", getContext().getPackageName());
        data.put("w", String.valueOf(config.getWidth()));
        data.put("h", String.valueOf(config.getHeight()));
        data.put("gaid", getAdId());
        return data;
    }

    @Override
    protected Ad parseResult(String html, SnmiConfigImpl config) {
        if (TextUtils.isEmpty(html)) {
            return null;
        }
        SnmiAd ad = new SnmiAd(this, isWeighted());
        ad.setType(1);
        ad.setAdHtml(html);
        return ad;
    }
}
