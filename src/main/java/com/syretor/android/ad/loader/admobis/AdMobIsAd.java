/*
 * Wraps an AdMob interstitial as an Ad that has no inline view and opens the full-screen
 * interstitial when shown.
 */
package com.syretor.android.ad.loader.admobis;

import android.view.View;

import com.syretor.android.ad.Ad;
import com.syretor.android.ad.loader.AbstractAdLoader;
import com.google.android.gms.ads.InterstitialAd;

public class AdMobIsAd extends Ad {
    private InterstitialAd interstitialAd;

    protected AdMobIsAd(InterstitialAd interstitialAd, AbstractAdLoader loader, boolean hideWhenEmpty) {
        super(loader, hideWhenEmpty);
        this.interstitialAd = interstitialAd;
    }

    @Override
    public void registerView(View adView) {
        // The interstitial has no inline content, so the host view is hidden.
        adView.setVisibility(View.GONE);
    }

    @Override
    public void onShow() {
        super.onShow();
        // show runs only once the interstitial reports it has loaded.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }
}
