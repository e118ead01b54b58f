/*
 * Stand-in for the Google Mobile Ads SDK (pre-20 API), which is an ad service and not rebuilt here.
 * Only the members the app calls; it serves a plain test ad so that the loading, binding,
 * impression and click code of the app runs.
 */
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.AdListener;

import java.util.List;

public class UnifiedNativeAd {
    private final String headline;
    private final String body;
    private final String callToAction;
    private final NativeAd.Image icon;
    private final List<NativeAd.Image> images;
    private AdListener listener;

    public UnifiedNativeAd(String headline, String body, String callToAction, NativeAd.Image icon,
                           List<NativeAd.Image> images, AdListener listener) {
        this.headline = headline;
        this.body = body;
        this.callToAction = callToAction;
        this.icon = icon;
        this.images = images;
        this.listener = listener;
    }

    public String getHeadline() {
        return headline;
    }

    public String getBody() {
        return body;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public NativeAd.Image getIcon() {
        return icon;
    }

    public List<NativeAd.Image> getImages() {
        return images;
    }

    /**
     * A tap on an asset view of the UnifiedNativeAdView that shows this ad.
     */
    void performClick() {
        if (listener != null) {
            listener.onAdClicked();
        }
    }

    public void destroy() {
        listener = null;
    }

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }
}
