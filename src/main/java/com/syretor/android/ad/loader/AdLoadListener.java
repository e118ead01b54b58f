package com.syretor.android.ad.loader;

import com.syretor.android.ad.Ad;

/**
 * Result of one request for one ad id.
 */
public interface AdLoadListener {

    void onAdLoaded(Ad ad);

    void onAdLoadFail();

    void onAdClose();

    void onAdClick(Ad ad);
}
