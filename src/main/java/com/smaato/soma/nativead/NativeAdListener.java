/*
 * Callbacks from a native ad: content loaded, failure with exception and message, ready, and
 * clicked.
 */
package com.smaato.soma.nativead;

import com.smaato.soma.AdException;

import ads.AdContent;

public interface NativeAdListener {

    void onAdLoaded(AdContent adContent);

    void onAdFailed(AdException exception, String error);

    void onAdReady();

    void onAdClicked();
}
