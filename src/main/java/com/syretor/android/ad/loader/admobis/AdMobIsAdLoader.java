/*
 * Loads AdMob interstitial ads for the shared loader framework. doLoad checks the ids, stores a
 * fresh InterstitialAd in the field and starts its request. On success the listener wraps that
 * field in an AdMobIsAd, and it forwards failures and clicks to the loader. The SDK is initialized
 * with the app id in the constructor.
 */
package com.syretor.android.ad.loader.admobis;

import android.content.Context;
import android.text.TextUtils;

import com.syretor.android.ad.loader.AbstractAdLoader;
import com.syretor.android.ad.loader.AdLoadParams;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

public class AdMobIsAdLoader extends AbstractAdLoader<AdmobIsConfigImpl> {
    /**
     * Replaced on each doLoad; the listener reads it when the load callback fires.
     */
    private InterstitialAd interstitialAd;

    public AdMobIsAdLoader(Context context, AdmobIsConfigImpl config, AdLoadParams loadParams) {
        super(context, config, loadParams);
        MobileAds.initialize(getContext(), loadParams.appId);
    }

    @Override
    protected void doLoad(AdmobIsConfigImpl config, AdLoadParams loadParams) {
        logInfo("admobIS ad load start");
        // Either id being empty fails the load before any SDK object is made.
        if (TextUtils.isEmpty(loadParams.zoneId) || TextUtils.isEmpty(loadParams.appId)) {
            logInfo("ad load failed: zone id is empty");
            onAdLoadFail();
            return;
        }

        interstitialAd = new InterstitialAd(getContext());
        interstitialAd.setAdListener(new InterstitialAdListener(AdMobIsAdLoader.this));
        interstitialAd.setAdUnitId(loadParams.zoneId);
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    private class InterstitialAdListener extends AdListener {

        private final AbstractAdLoader loader;
        private AdMobIsAd ad;

        InterstitialAdListener(AbstractAdLoader loader) {
            this.loader = loader;
            ad = null;
        }

        private void notifyResult() {
            if (ad == null) {
                onAdLoadFail();
            } else {
                AdMobIsAdLoader.this.onAdLoaded(ad);
            }
        }

        @Override
        public void onAdLoaded() {
            // Interstitials never hide empty views, so hideWhenEmpty is false.
            ad = new AdMobIsAd(interstitialAd, this.loader, false);
            notifyResult();
        }

        public void onAdFailedToLoad(int i) {
            logInfo("ad load failed: errorCode=%d", i);
            // 失败了，直接通知下层
            onAdLoadFail();
        }

        @Override
        public void onAdOpened() {

        }

        @Override
        public void onAdClicked() {
            super.onAdClicked();
            // Clicks are forwarded only after onAdLoaded has created the ad.
            if (ad != null) {
                onAdClick(ad);
                ad.onClick();
            }
        }

        public void onAdLeftApplication() {

        }

        @Override
        public void onAdClosed() {

        }
    }
}
