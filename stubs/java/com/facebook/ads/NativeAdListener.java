/*
 * Stand-in for the Facebook Audience Network SDK, an ad service that is not rebuilt here. Only
 * the members the ad loader calls; it serves a plain test ad so that the app's loading,
 * binding, impression and click code runs.
 */
package com.facebook.ads;

public interface NativeAdListener {

    void onAdLoaded(NativeAd ad);

    void onError(NativeAd ad, String message);

    void onAdClicked(NativeAd ad);
}
