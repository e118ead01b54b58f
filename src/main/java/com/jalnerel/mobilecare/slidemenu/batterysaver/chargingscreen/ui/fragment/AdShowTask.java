/*
 * Fills the fragment's ad slot with one loaded ad when run. If the fragment's container exists, it
 * shows the container, sizes the ad image to the fragment's ad width, binds the ad's text, image
 * and choices icon to views inside the ad view, registers the view and reports it shown. It then
 * hides the fragment's touch view.
 */
package com.jalnerel.mobilecare.slidemenu.batterysaver.chargingscreen.ui.fragment;

import android.view.View;

import com.syretor.android.ad.Ad;
import com.jalnerel.mobilecare.R;

class AdShowTask implements Runnable {
    final ChargingAdListener listener;
    final Ad ad;

    AdShowTask(ChargingAdListener listener, Ad ad) {
        this.listener = listener;
        this.ad = ad;
    }

    @Override
    public void run() {
        if (listener.fragment.adContainer != null) {
            listener.fragment.adContainer.setVisibility(View.VISIBLE);
            listener.adView.setImageWidth(listener.fragment.adWidth);
            listener.adView.setAd(ad);
            listener.adView.displayTitle(R.id.Q);
            listener.adView.displayDescription(R.id.x);
            listener.adView.displayCallToAction(R.id.s);
            listener.adView.displayImage(R.id.I, R.id.K, 0);
            listener.adView.displayAdChoicesIcon(R.id.v);
            // Registering comes after every display call, so the ad view already holds the bound
            // title, description, call-to-action, image and icon views.
            listener.adView.registerView();
            listener.adView.onShow();
            listener.fragment.touchView.setVisibility(View.GONE);
        }
    }
}
