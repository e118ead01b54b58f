/*
 * Stand-in for the Smaato SDK, an ad service that is not rebuilt here. Only the members the ad
 * loader calls; it serves a plain test ad so that the app's loading, binding, impression and
 * click code runs.
 */
package com.smaato.soma.interstitial;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Loads at once (on the main thread) for any ad space; show() reports that it shows.
 */
public class InterstitialAd {
    private String adSpaceId;
    private InterstitialAdListener listener;
    private boolean ready;

    public InterstitialAd(Context context) {
    }

    public void setAdSpaceId(String adSpaceId) {
        this.adSpaceId = adSpaceId;
    }

    public void setListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void asyncLoadNewBanner() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ready = adSpaceId != null;
                if (listener != null) {
                    if (ready) {
                        listener.onReadyToShow();
                    } else {
                        listener.onFailedToLoadAd();
                    }
                }
            }
        });
    }

    public boolean isInterstitialReady() {
        return ready;
    }

    public void show() {
        if (ready && listener != null) {
            listener.onWillShow();
        }
    }
}
