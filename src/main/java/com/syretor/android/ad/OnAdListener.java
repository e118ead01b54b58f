package com.syretor.android.ad;

import java.util.List;

/**
 * Receives the result of one ad request started through SyretorAdLoader.
 */
public interface OnAdListener {

    void onAdLoaded(List<Ad> ads);

    void onAdLoadFail();

    /**
     * Comes last, after the ads or the failure.
     */
    void onAdLoadEnd();

    void onAdClose();

    void onAdClick(Ad ad);
}
