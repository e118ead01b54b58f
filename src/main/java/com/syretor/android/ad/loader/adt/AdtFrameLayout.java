package com.syretor.android.ad.loader.adt;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Outer layout of an Adt ad template; SyretorAdView unwraps it for other ads.
 */
public class AdtFrameLayout extends FrameLayout {

    public AdtFrameLayout(Context context) {
        super(context);
    }

    public AdtFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
