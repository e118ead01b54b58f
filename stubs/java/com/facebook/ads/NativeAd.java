/*
 * Stand-in for the Facebook Audience Network SDK, an ad service that is not rebuilt here. Only
 * the members the ad loader calls; it serves a plain test ad so that the app's loading,
 * binding, impression and click code runs.
 */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.List;

/**
 * loadAd answers on the main thread with a test ad for the placement.
 */
public class NativeAd {
    private final String placementId;
    private NativeAdListener listener;

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(NativeAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdLoaded(NativeAd.this);
                }
            }
        });
    }

    public String getAdHeadline() {
        return "Test ad";
    }

    public String getAdBodyText() {
        return "Test ad of placement " + placementId;
    }

    public String getAdCallToAction() {
        return "Open";
    }

    /**
     * The media views show the ad's media (a colour); taps on the clickable views are ad clicks.
     */
    public void registerViewForInteraction(View adView, MediaView mediaView, MediaView iconView,
                                           List<View> clickableViews) {
        if (mediaView != null) {
            mediaView.setBackgroundColor(0xff43a047);
        }
        if (iconView != null) {
            iconView.setBackgroundColor(0xff1e88e5);
        }
        for (View view : clickableViews) {
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onAdClicked(NativeAd.this);
                        }
                    }
                });
            }
        }
    }

    public void destroy() {
        listener = null;
    }
}
