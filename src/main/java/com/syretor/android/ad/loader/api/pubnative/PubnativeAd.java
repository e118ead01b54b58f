/*
 * An ad whose shown callback fires one second after it is requested, on the main thread.
 */
package com.syretor.android.ad.loader.api.pubnative;

import android.os.Handler;
import android.os.Looper;

import com.syretor.android.ad.Ad;
import com.syretor.android.ad.loader.AbstractAdLoader;

public class PubnativeAd extends Ad {

    PubnativeAd(AbstractAdLoader adLoader, boolean isWeighted) {
        super(adLoader, isWeighted);
    }

    @Override
    public void adShownCallback() {
        // A new main-looper Handler posts the base callback 1000 ms later, whatever thread calls
        // this. Repeated calls each fire once.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                PubnativeAd.super.adShownCallback();
            }
        }, 1000);
    }
}
