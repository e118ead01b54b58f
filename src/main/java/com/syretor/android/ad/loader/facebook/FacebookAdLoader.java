package com.syretor.android.ad.loader.facebook;

import android.content.Context;
import android.text.TextUtils;

import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.syretor.android.ad.loader.AbstractAdLoader;
import com.syretor.android.ad.loader.AdLoadParams;

/**
 * Loads one Facebook native ad for the zone id (the placement).
 */
public class FacebookAdLoader extends AbstractAdLoader<FacebookConfigImpl> {

    public FacebookAdLoader(Context context, FacebookConfigImpl config, AdLoadParams params) {
        super(context, config, params);
    }

    @Override
    protected void doLoad(FacebookConfigImpl config, AdLoadParams params) {
        if (TextUtils.isEmpty(params.zoneId)) {
            logInfo("ad load failed: zone id is empty");
            onAdLoadFail();
            return;
        }
        final NativeAd nativeAd = new NativeAd(getContext(), params.zoneId);
        nativeAd.setAdListener(new NativeAdListener() {
            private FacebookAd ad;

            @Override
            public void onAdLoaded(NativeAd loaded) {
                ad = new FacebookAd(FacebookAdLoader.this, nativeAd, isWeighted());
                FacebookAdLoader.this.onAdLoaded(ad);
            }

            @Override
            public void onError(NativeAd failed, String message) {
                logInfo("ad load failed: %s", message);
                onAdLoadFail();
            }

            @Override
            public void onAdClicked(NativeAd clicked) {
                if (ad != null) {
                    ad.onClick();
                }
            }
        });
        nativeAd.loadAd();
    }
}
