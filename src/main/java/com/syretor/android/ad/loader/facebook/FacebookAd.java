package com.syretor.android.ad.loader.facebook;

import android.view.View;
import android.view.ViewGroup;

import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.syretor.android.ad.Ad;
import com.syretor.android.ad.loader.AbstractAdLoader;

import java.util.List;

/**
 * Ad wrapping a Facebook native ad; its image and icon are shown by the SDK's media views.
 */
public class FacebookAd extends Ad {
    private NativeAd nativeAd;

    FacebookAd(AbstractAdLoader loader, NativeAd nativeAd, boolean hideWhenEmpty) {
        super(loader, hideWhenEmpty);
        this.nativeAd = nativeAd;
        setTitle(nativeAd.getAdHeadline());
        setDescription(nativeAd.getAdBodyText());
        setCallToAction(nativeAd.getAdCallToAction());
    }

    public void registerView(ViewGroup adView, MediaView imageView, MediaView iconView, List<View> clickViews) {
        if (nativeAd != null) {
            nativeAd.registerViewForInteraction(adView, imageView, iconView, clickViews);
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
