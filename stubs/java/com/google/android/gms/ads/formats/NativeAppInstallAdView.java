/*
 * Stand-in for the Google Mobile Ads SDK (pre-20 API), which is an ad service and not rebuilt here.
 * Only the members the app calls; it serves a plain test ad so that the loading, binding,
 * impression and click code of the app runs.
 */
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class NativeAppInstallAdView extends FrameLayout {

    public NativeAppInstallAdView(Context context) {
        super(context);
    }

    public NativeAppInstallAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
