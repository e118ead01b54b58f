/*
 * Stand-in for the Google Mobile Ads SDK (pre-20 API), which is an ad service and not rebuilt here.
 * Only the members the app calls; it serves a plain test ad so that the loading, binding,
 * impression and click code of the app runs.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.util.Collections;

/**
 * Each loadAd answers on the main thread with one test native ad for the ad unit: a plain
 * headline, body and button text, a blue icon and an orange image.
 */
public class AdLoader {
    private final Context context;
    private final String adUnitId;
    private final UnifiedNativeAd.OnUnifiedNativeAdLoadedListener nativeListener;
    private final AdListener adListener;

    private AdLoader(Builder builder) {
        context = builder.context;
        adUnitId = builder.adUnitId;
        nativeListener = builder.nativeListener;
        adListener = builder.adListener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                NativeAd.Image icon = image(context, 0xff1e88e5, 64, 64);
                NativeAd.Image picture = image(context, 0xfffb8c00, 382, 200);
                UnifiedNativeAd ad = new UnifiedNativeAd("Test ad", "Test ad of ad unit " + adUnitId,
                        "Open", icon, Collections.singletonList(picture), adListener);
                if (nativeListener != null) {
                    nativeListener.onUnifiedNativeAdLoaded(ad);
                }
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }
        });
    }

    private static NativeAd.Image image(final Context context, int color, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        final BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
        return new NativeAd.Image() {
            @Override
            public android.graphics.drawable.Drawable getDrawable() {
                return drawable;
            }
        };
    }

    public static class Builder {
        private final Context context;
        private final String adUnitId;
        private UnifiedNativeAd.OnUnifiedNativeAdLoadedListener nativeListener;
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
            this.context = context;
            this.adUnitId = adUnitId;
        }

        public Builder forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) {
            nativeListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
