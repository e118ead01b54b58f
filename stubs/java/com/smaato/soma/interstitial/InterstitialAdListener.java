/*
 * Stand-in for the Smaato SDK, an ad service that is not rebuilt here. Only the members the ad
 * loader calls; it serves a plain test ad so that the app's loading, binding, impression and
 * click code runs.
 */
package com.smaato.soma.interstitial;

public interface InterstitialAdListener {

    void onReadyToShow();

    void onFailedToLoadAd();

    void onWillShow();
}
