package com.syretor.android.ad.loader.smaato;

import android.content.Context;
import android.text.TextUtils;

import com.smaato.soma.nativead.NativeAd;
import com.syretor.android.ad.loader.AbstractAdLoader;
import com.syretor.android.ad.loader.AdLoadParams;

/**
 * Loads one Smaato native ad for the zone id (the ad space).
 */
public class SmaatoAdLoader extends AbstractAdLoader<SmaatoConfigImpl> {

    public SmaatoAdLoader(Context context, SmaatoConfigImpl config, AdLoadParams params) {
        super(context, config, params);
    }

    @Override
    protected void doLoad(SmaatoConfigImpl config, AdLoadParams params) {
        if (TextUtils.isEmpty(params.zoneId)) {
            logInfo("ad load failed: zone id is empty");
            onAdLoadFail();
            return;
        }
        new NativeAd(getContext(), params.zoneId).loadAd(new NativeAd.Listener() {
            private SmaatoAd ad;

            @Override
            public void onAdLoaded(NativeAd nativeAd) {
                ad = new SmaatoAd(SmaatoAdLoader.this, nativeAd, isWeighted());
                SmaatoAdLoader.this.onAdLoaded(ad);
            }

            @Override
            public void onAdClicked() {
                if (ad != null) {
                    ad.onClick();
                }
            }
        });
    }
}
