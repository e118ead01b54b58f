/*
 * Loads one AdMob unified native ad per load call and reports it through the AbstractAdLoader
 * callbacks. load moves the request off the main thread. requestAd checks the zone id and device
 * maker, then builds and sends the SDK request. The inner listener turns the SDK result into an
 * AdMobAd or a failure. The SDK is initialized with the app id when the loader is built.
 */
package com.syretor.android.ad.loader.admob;

import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;

import com.syretor.android.ad.loader.AbstractAdLoader;
import com.syretor.android.ad.loader.AdLoadParams;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

public class AdMobAdLoader extends AbstractAdLoader<AdmobConfigImpl> {

    /**
     * Kept from the constructor and reused by every load call.
     */
    private AdLoadParams loadParams;

    public AdMobAdLoader(Context context, AdmobConfigImpl config, AdLoadParams loadParams) {
        super(context, config, loadParams);
        this.loadParams = loadParams;

        // 初始化sdk
        MobileAds.initialize(getContext(), loadParams.appId);
    }

    @Override
    public void load() {
        logInfo("admob ad load");

        if (isDestroyed()) {
            logInfo("ad loader is destroyed, skip load");
            return;
        }
        // On the main looper the request runs on a new thread; on any other thread it runs inline.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    requestAd(loadParams);
                }
            }).start();
        } else {
            requestAd(loadParams);
        }

    }

    @Override
    protected void doLoad(AdmobConfigImpl adUnitConfig, AdLoadParams loadParams) {

    }

    private void requestAd(AdLoadParams loadParams) {
        logInfo("admob ad load start");
        if (TextUtils.isEmpty(loadParams.zoneId)) {
            logInfo("ad load failed: zone id is empty");
            onAdLoadFail();
            return;
        }

        // Devices whose manufacturer name contains "asus", in any letter case, always fail here
        // without a request.
        if (Build.MANUFACTURER.toLowerCase().contains("asus")) {
            logInfo("ad load failed: asus not load admob");
            onAdLoadFail();
            return;
        }

        AdLoader.Builder builder = new AdLoader.Builder(getContext(), loadParams.zoneId);
        NativeAdListener nativeAdListener = new NativeAdListener(AdMobAdLoader.this);
        // One listener object receives the loaded-ad callback as well as the failure and click
        // callbacks.
        builder.forUnifiedNativeAd(nativeAdListener).withAdListener(nativeAdListener);

        AdLoader adLoader = builder.build();
        AdRequest request = new AdRequest.Builder().build();

        adLoader.loadAd(request);
        logInfo("admob ad load..");
    }

    private class NativeAdListener extends AdListener
            implements UnifiedNativeAd.OnUnifiedNativeAdLoadedListener {

        private final AbstractAdLoader loader;
        /**
         * Set when the ad arrives; until then clicks are ignored.
         */
        private AdMobAd ad;

        NativeAdListener(AbstractAdLoader loader) {
            this.loader = loader;
            ad = null;
        }

        private void notifyResult() {
            if (ad == null) {
                onAdLoadFail();
            } else {
                AdMobAdLoader.this.onAdLoaded(ad);
            }
        }

        @Override
        public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
            // isWeighted() becomes the ad's hideWhenEmpty flag, so empty views are hidden only for
            // weighted loaders.
            ad = (unifiedNativeAd == null ? null :
                    new AdMobAd(loader, unifiedNativeAd, isWeighted()));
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
            // The loader hears of the click before the ad's own onClick runs.
            if (ad != null) {
                onAdClick(ad);
                ad.onClick();
            }
        }
    }
}
