/*
 * Process-wide AdTracker that forwards each tracking event to one delegate set with setDelegate,
 * and ignores events while no delegate is set. The loaders in this package report events through
 * getInstance: onAdLoadInvoke and onAdLoadStart come from MagicAdLoader.load, while onAdLoad,
 * onAdLoadCompleted and onAdRepeated come from MultipleAdLoader.
 */
package com.syretor.android.ad.loader;

import com.syretor.android.ad.AdTracker;

public class AdTrackerDispatcher implements AdTracker {
    private static AdTrackerDispatcher instance;
    private AdTracker delegate;

    private AdTrackerDispatcher() {

    }

    /**
     * Lazily creates the single instance; the second null check inside the lock stops two threads
     * that both saw null from each building one.
     */
    public static AdTrackerDispatcher getInstance() {
        if(instance == null) {
            synchronized (AdTrackerDispatcher.class) {
                if(instance == null) {
                    instance = new AdTrackerDispatcher();
                }
            }
        }
        return instance;
    }

    @Override
    public void onAdClicked(String adPosition, String adSourceId) {
        // Every forwarding method copies the delegate to a local first, so a setDelegate call
        // between the null check and the call cannot null it out mid-call.
        AdTracker delegate = this.delegate;
        if(delegate != null) {
            delegate.onAdClicked(adPosition, adSourceId);
        }
    }

    @Override
    public void onAdImpression(String adPosition, String adSourceId) {
        AdTracker delegate = this.delegate;
        if(delegate != null) {
            delegate.onAdImpression(adPosition, adSourceId);
        }
    }

    @Override
    public void onAdLoad(String adPosition, String adSourceId, int count) {
        AdTracker delegate = this.delegate;
        if(delegate != null) {
            delegate.onAdLoad(adPosition, adSourceId, count);
        }
    }

    @Override
    public void onAdLoadCompleted(String adPosition, String adSourceId, int count) {
        AdTracker delegate = this.delegate;
        if(delegate != null) {
            delegate.onAdLoadCompleted(adPosition, adSourceId, count);
        }
    }

    @Override
    public void onAdLoadInvoke(String adPosition) {
        AdTracker delegate = this.delegate;
        if(delegate != null) {
            delegate.onAdLoadInvoke(adPosition);
        }
    }

    @Override
    public void onAdLoadStart(String adPosition) {
        AdTracker delegate = this.delegate;
        if(delegate != null) {
            delegate.onAdLoadStart(adPosition);
        }
    }

    @Override
    public void onAdRepeated(String adPosition, String adSourceId, int count) {
        AdTracker delegate = this.delegate;
        if(delegate != null) {
            delegate.onAdRepeated(adPosition, adSourceId, count);
        }
    }

    /**
     * Replaces any earlier delegate; passing null turns all forwarding off.
     */
    public void setDelegate(AdTracker delegate) {
        this.delegate = delegate;
    }
}
