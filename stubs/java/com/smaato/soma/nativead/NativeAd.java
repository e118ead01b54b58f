/*
 * Stand-in for the Smaato SDK, an ad service that is not rebuilt here. Only the members the ad
 * loader calls; it serves a plain test ad so that the app's loading, binding, impression and
 * click code runs.
 */
package com.smaato.soma.nativead;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * loadAd answers on the main thread with a test ad for the ad space.
 */
public class NativeAd {
    private final String adSpaceId;
    private Listener listener;

    public NativeAd(Context context, String adSpaceId) {
        this.adSpaceId = adSpaceId;
    }

    public void loadAd(Listener listener) {
        this.listener = listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (NativeAd.this.listener != null) {
                    NativeAd.this.listener.onAdLoaded(NativeAd.this);
                }
            }
        });
    }

    public String getTitle() {
        return "Test ad";
    }

    public String getText() {
        return "Test ad of ad space " + adSpaceId;
    }

    public String getCallToActionText() {
        return "Open";
    }

    /**
     * Shows the ad in the given views (images as plain colours); a tap on the container is an ad
     * click.
     */
    public void registerViews(ViewGroup container, TextView title, TextView text, TextView callToAction,
                              ImageView image, ImageView icon) {
        if (title != null) {
            title.setText(getTitle());
        }
        if (text != null) {
            text.setText(getText());
        }
        if (callToAction != null) {
            callToAction.setText(getCallToActionText());
        }
        if (image != null) {
            image.setBackgroundColor(0xff8e24aa);
        }
        if (icon != null) {
            icon.setBackgroundColor(0xff1e88e5);
        }
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAdClicked();
                }
            }
        });
    }

    public void destroy() {
        listener = null;
    }

    public interface Listener {
        void onAdLoaded(NativeAd ad);

        void onAdClicked();
    }
}
