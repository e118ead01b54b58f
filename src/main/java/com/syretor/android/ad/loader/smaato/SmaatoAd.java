package com.syretor.android.ad.loader.smaato;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.smaato.soma.nativead.NativeAd;
import com.syretor.android.ad.Ad;
import com.syretor.android.ad.loader.AbstractAdLoader;

/**
 * Ad wrapping a Smaato native ad, which fills the card's views itself.
 */
public class SmaatoAd extends Ad {
    private NativeAd nativeAd;

    SmaatoAd(AbstractAdLoader loader, NativeAd nativeAd, boolean hideWhenEmpty) {
        super(loader, hideWhenEmpty);
        this.nativeAd = nativeAd;
        setTitle(nativeAd.getTitle());
        setDescription(nativeAd.getText());
        setCallToAction(nativeAd.getCallToActionText());
    }

    public void registerView(ViewGroup adView, TextView titleView, TextView descriptionView,
                             TextView callToActionView, ImageView imageView, ImageView iconView) {
        if (nativeAd != null) {
            nativeAd.registerViews(adView, titleView, descriptionView, callToActionView, imageView, iconView);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
    }
}
