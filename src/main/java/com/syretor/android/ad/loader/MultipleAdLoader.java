/*
 * Fires one network loader for each ad id of a single ad source and collects the results for a
 * MagicAdLoader. startLoading creates the loaders through AdLoaderFactory and registers this
 * object as their AdLoadListener. Every success or failure then passes through notifyIfComplete,
 * which counts finished loads against maxLoads. When all have finished, it calls the outer
 * listener's onAdLoadEnd. Batch mode reports once after all loads finish, while one-by-one mode
 * forwards ads as soon as they arrive.
 */
package com.syretor.android.ad.loader;

import android.content.Context;

import com.syretor.android.ad.Ad;
import com.syretor.android.ad.AdConfig;
import com.syretor.android.ad.OnAdListener;
import com.syretor.android.ad.database.AdSource;
import com.syretor.android.ad.util.AdUtils;

import java.util.ArrayList;
import java.util.List;

class MultipleAdLoader implements AdLoadListener {
    private final Context context;
    private final AdConfig config;
    private final AdSource source;
    private final List<String> sourceIds;
    private final int maxLoads;
    private final boolean weighed;
    private final boolean cacheEnabled;
    private final OnAdListener listener;
    private int completedCount;
    private ArrayList<Ad> pendingAds;
    private boolean destroyed;
    private boolean removalRepeated = false;
    private boolean oneByOne = false;
    private ArrayList<String> uniqueKeys;

    MultipleAdLoader(Context context,
                     int maxLoads,
                     AdConfig config,
                     AdSource source,
                     boolean weighed,
                     boolean cacheEnabled,
                     OnAdListener listener) {
        this.context = context;
        this.config = config;
        this.source = source;
        // Loads no more ids than requested. For example, with 5 ids and a request of 2 only the
        // first two ids are used, and with no ids maxLoads is 0.
        this.sourceIds = source.getAdIds();
        if(sourceIds != null && !sourceIds.isEmpty()) {
            this.maxLoads = Math.min(sourceIds.size(), maxLoads);
        }else {
            this.maxLoads = 0;
        }
        this.weighed = weighed;
        this.cacheEnabled = cacheEnabled;
        this.listener = listener;
        this.destroyed = false;
    }

    /**
     * Each finished load, successful or failed, raises completedCount by one. In one-by-one mode
     * any ads waiting are flushed at once, and a failure is reported only after the last load if
     * nothing was pending. In batch mode nothing is reported until completedCount reaches
     * maxLoads.
     */
    private void notifyIfComplete() {
        final ArrayList<Ad> ads;
        synchronized (this) {
            ++completedCount;
            if(oneByOne){
                if(pendingAds != null && pendingAds.size()>0) {
                    ads = pendingAds;
                    pendingAds = null;
                }else {
                    if(completedCount < maxLoads) {
                        return;
                    }
                    ads = null;
                }
            }else{
                if(completedCount < maxLoads) {
                    return;
                }
                if(pendingAds == null || pendingAds.size() <= 0) {
                    ads = null;
                }else {
                    ads = pendingAds;
                    pendingAds = null;
                }
            }
        }
        if(ads == null) {
            listener.onAdLoadFail();
        }else {
            listener.onAdLoaded(ads);
        }
        // With maxLoads 0, the single call made from startLoading brings completedCount to 1, so
        // the end notice is still sent.
        if(completedCount >= maxLoads){
            listener.onAdLoadEnd();
        }
    }

    void setOptions(boolean removalRepeated, boolean oneByOne) {
        this.removalRepeated = removalRepeated;
        this.oneByOne = oneByOne;
    }

    @Override
    public void onAdClick(Ad ad) {
        logInfo("MultipleAdLoader onAdClick");
        listener.onAdClick(ad);
    }

    @Override
    public void onAdLoadFail() {
        if(destroyed){
            logInfo("skip onAdError, this ad loader has been destroyed!");
            return;
        }
        notifyIfComplete();
    }

    @Override
    public void onAdClose() {
        logInfo("MultipleAdLoader onAdClose");
        listener.onAdClose();
    }

    void startLoading() {
        if(destroyed){
            logInfo("this ad loader has been destroyed, exit!");
            return;
        }

        completedCount = 0;
        // With no usable ids, one failure is recorded so the outer loader still receives a fail
        // and an end notice and can move to the next source.
        if(maxLoads <= 0) {
            onAdLoadFail();
            return;
        }

        AdTrackerDispatcher.getInstance().onAdLoad(config.getAdPosition(), config.getAdSourceId(), completedCount);

        // The id at each index is trimmed and becomes both adSourceId and zoneId. The child
        // loader's load may post to the main thread, so its results can arrive after this loop has
        // finished.
        for(int i = 0; i < maxLoads; ++i) {
            if(destroyed){
                logInfo("skip for loop, this ad loader has been destroyed!");
                return;
            }

            AdLoadParams params = new AdLoadParams();
            params.adType = source.getAdType();
            params.adSourceId = sourceIds.get(i).trim();
            // The ad id is the network's zone (ad unit); the source token is its app token or
            // app id.
            params.zoneId = params.adSourceId;
            params.token = source.getSourceToken();
            params.appId = source.getSourceToken();
            params.weighed = weighed;
            params.cacheEnabled = cacheEnabled;
            // A null loader counts as an immediate failure, so completedCount can still reach
            // maxLoads.
            AbstractAdLoader loader = AdLoaderFactory.createLoader(context, config, params);
            if(loader != null) {
                loader.setListener(this);
                loader.load();
            } else {
                onAdLoadFail();
            }
        }
    }

    /**
     * Only pending ads are released here. Child loaders keep running, and their late results are
     * released on arrival in onAdLoaded because destroyed is true.
     */
    void destroy() {
        this.destroyed = true;

        if(pendingAds != null && !pendingAds.isEmpty()) {
            for(Ad ad : pendingAds) {
                ad.onDestroy();
            }
            pendingAds = null;
        }
        logInfo("MultipleAdLoader destroyed");
    }

    @Override
    public void onAdLoaded(Ad ad) {
        logInfo("ad load completed, title=%s", ad.getTitle());
        // After destroy, both the incoming ad and any pending ads are released, and
        // notifyIfComplete is skipped.
        if(destroyed) {
            ad.onDestroy();

            if(pendingAds != null && !pendingAds.isEmpty()) {
                for(Ad ad1 : pendingAds) {
                    ad1.onDestroy();
                }
                pendingAds = null;
            }
            logInfo("skip onAdLoaded, this ad loader has been destroyed!");
            return;
        }

        // A key is remembered whenever duplicate removal is switched on. The ad is dropped only if
        // the key was seen before and the config also asks for removal. A dropped ad still counts
        // as a finished load through notifyIfComplete.
        if(removalRepeated){
            if(uniqueKeys==null){
                uniqueKeys = new ArrayList<>();
            }
            String key = ad.getUniqueKey();
            if(uniqueKeys.contains(key) && config.isRemovalRepeated()){
                ad.onDestroy();
                logInfo("loaded ad is repeated!");
                AdTrackerDispatcher.getInstance().onAdRepeated(config.getAdPosition(), config.getAdSourceId(), 1);
                ad = null;
            }else{
                uniqueKeys.add(key);
            }
        }

        if( ad != null) {
            if(pendingAds == null) {
                pendingAds = new ArrayList<>();
            }

            pendingAds.add(ad);
            logInfo("load success!");
            AdTrackerDispatcher.getInstance().onAdLoadCompleted(config.getAdPosition(), config.getAdSourceId(), 1);
        }

        notifyIfComplete();
    }

    private void logInfo(String format, Object ... args) {
        AdUtils.log(AdUtils.makeTag("MultipleAdLoader"), config.getAdPosition() + "(" + config.getAdSourceId() + "): " + format, args);
    }
}
