/*
 * Stand-in for the Facebook Audience Network SDK, an ad service that is not rebuilt here. Only
 * the members the ad loader calls; it serves a plain test ad so that the app's loading,
 * binding, impression and click code runs.
 */
package com.facebook.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Shows the ad's media: here a plain colour once an ad is registered with it.
 */
public class MediaView extends FrameLayout {

    public MediaView(Context context) {
        super(context);
    }

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
