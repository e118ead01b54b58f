/*
 * Receives ad-loading callbacks for the charging screen and drives the fragment's ad container
 * from them. On a successful load it takes only the first ad of the list and posts an AdShowTask
 * to a new Handler, so binding happens later on the calling thread's looper rather than inside the
 * callback. A failed load hides the container, and a click sends the lock-ad-click event.
 */
package com.jalnerel.mobilecare.slidemenu.batterysaver.chargingscreen.ui.fragment;

import android.os.Handler;
import android.view.View;

import com.syretor.android.ad.Ad;
import com.syretor.android.ad.SyretorAdView;
import com.syretor.android.ad.OnAdListener;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.message.EventCenter;

import java.util.List;

class ChargingAdListener implements OnAdListener{
    final ChargingFragment fragment;
    final SyretorAdView adView;

    ChargingAdListener(ChargingFragment fragment, SyretorAdView view){
        this.fragment = fragment;
        adView = view;
    }
    @Override
    public void onAdLoaded(List<Ad> list) {
        LogUtils.logInfoTagged("adu", "onAdLoaded");
        // A null or empty list, a null first ad or a missing container all leave the container as
        // it is.
        if(list != null && list.size() > 0){
            final Ad ad = list.get(0);
            if(ad != null) {
                if(fragment.adContainer != null) {
                    new Handler().post(new AdShowTask(this, ad));
                }
            }
        }
    }

    @Override
    public void onAdLoadFail() {
        if(fragment.adContainer != null)
            fragment.adContainer.setVisibility(View.GONE);
    }

    @Override
    public void onAdLoadEnd() {

    }

    @Override
    public void onAdClick(Ad ad) {
        LogUtils.logError("ad clicked");
        EventCenter.getInstance().sendEvent("com.jalnerel.mobilecare.event.action_lock_ad_click");
    }

    @Override
    public void onAdClose() {

    }
}
