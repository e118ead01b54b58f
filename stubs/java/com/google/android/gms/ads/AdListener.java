/*
 * Stand-in for the Google Mobile Ads SDK (pre-20 API), which is an ad service and not rebuilt here.
 * Only the members the app calls; it serves a plain test ad so that the loading, binding,
 * impression and click code of the app runs.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClicked() {
    }

    public void onAdClosed() {
    }

    public void onAdLeftApplication() {
    }
}
