package com.syretor.android.ad.loader.smaato;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Container that SyretorAdView puts around the views of a Smaato ad.
 */
public class SmaatoRelativeLayout extends RelativeLayout {

    public SmaatoRelativeLayout(Context context) {
        super(context);
    }

    public SmaatoRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
