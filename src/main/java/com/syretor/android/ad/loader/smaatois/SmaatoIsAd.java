package com.syretor.android.ad.loader.smaatois;

import android.view.View;

import com.smaato.soma.interstitial.InterstitialAd;
import com.syretor.android.ad.Ad;
import com.syretor.android.ad.loader.AbstractAdLoader;

/**
 * Smaato interstitial with no inline view: onShow shows it full screen.
 */
public class SmaatoIsAd extends Ad {
    private final InterstitialAd interstitialAd;

    SmaatoIsAd(InterstitialAd interstitialAd, AbstractAdLoader loader, boolean hideWhenEmpty) {
        super(loader, hideWhenEmpty);
        this.interstitialAd = interstitialAd;
    }

    @Override
    public void registerView(View adView) {
        adView.setVisibility(View.GONE);
    }

    @Override
    public void onShow() {
        super.onShow();
        if (interstitialAd.isInterstitialReady()) {
            interstitialAd.show();
        }
    }
}
