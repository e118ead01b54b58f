package com.syretor.android.ad.loader.smaatois;

import android.content.Context;
import android.text.TextUtils;

import com.smaato.soma.interstitial.InterstitialAd;
import com.smaato.soma.interstitial.InterstitialAdListener;
import com.syretor.android.ad.loader.AbstractAdLoader;
import com.syretor.android.ad.loader.AdLoadParams;

/**
 * Loads one Smaato interstitial for the zone id (the ad space).
 */
public class SmaatoIsAdLoader extends AbstractAdLoader<SmaatoIsConfigImpl> {

    public SmaatoIsAdLoader(Context context, SmaatoIsConfigImpl config, AdLoadParams params) {
        super(context, config, params);
    }

    @Override
    protected void doLoad(SmaatoIsConfigImpl config, AdLoadParams params) {
        if (TextUtils.isEmpty(params.zoneId)) {
            logInfo("ad load failed: zone id is empty");
            onAdLoadFail();
            return;
        }
        final InterstitialAd interstitialAd = new InterstitialAd(getContext());
        interstitialAd.setAdSpaceId(params.zoneId);
        interstitialAd.setListener(new InterstitialAdListener() {
            @Override
            public void onReadyToShow() {
                onAdLoaded(new SmaatoIsAd(interstitialAd, SmaatoIsAdLoader.this, false));
            }

            @Override
            public void onFailedToLoadAd() {
                onAdLoadFail();
            }

            @Override
            public void onWillShow() {
            }
        });
        interstitialAd.asyncLoadNewBanner();
    }
}
