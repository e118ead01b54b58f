/*
 * Loads ads for an AdPosition through SyretorAdLoader, either handing them to the caller's
 * listener or keeping them for later. CACHE is static, so all instances share one entry per
 * position. preload fills that entry through CachingAdListener, and loadAd takes it out for
 * positions that use caching. Each instance tracks only its latest loader and its own destroyed
 * flag.
 */
package com.jalnerel.mobilecare.ad.adload;

import android.content.Context;

import com.syretor.android.ad.Ad;
import com.syretor.android.ad.AdConfig;
import com.syretor.android.ad.AdLoader;
import com.syretor.android.ad.SyretorAdLoader;
import com.syretor.android.ad.OnAdListener;
import com.jalnerel.mobilecare.framework.util.LogUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 避免重复加载、管理广告生命周期……
 */
public class AdLoaderManager {
    /**
     * Shared across instances and threads, so every read and write happens inside synchronized
     * (CACHE).
     */
    private final static Map<AdPosition, CachedAds> CACHE = new HashMap<>();
    private Context context;
    private boolean destroyed;
    private AdLoader loader;

    public AdLoaderManager(Context context) {
        this.context = context;
        // loader is still null at this point, so destroy() only sets the flag, which the next line
        // clears. A new manager starts live.
        destroy();
        destroyed = false;
    }
    /**
     * Reads an entry once: it is removed even when expired or empty. Expired ads are destroyed and
     * null is returned, so the caller starts a new load. At the exact expiry time the list is
     * still returned, because the test is strictly less-than.
     */
    private List<Ad> takeCachedAds(AdPosition position){
        synchronized (CACHE){
            if(CACHE.size()==0){
                return null;
            }
            CachedAds cachedAds = CACHE.get(position);
            if(cachedAds==null){
                return null;
            }
            long expiryTime = cachedAds.getExpiryTime();
            List<Ad> list = cachedAds.getAds();
            CACHE.remove(position);
            if (list==null){
                return null;
            }
            if (expiryTime<System.currentTimeMillis()){
                for (Ad ad : list) {
                    ad.onDestroy();
                }
                return null;
            }
            return list;
        }
    }

    /**
     * Checks an entry without removing it when it is still valid, and treats the expiry instant as
     * valid, as takeCachedAds does. An expired entry is destroyed and removed here, so preload
     * then fetches again.
     */
    private boolean hasValidCache(AdPosition position) {
        synchronized (CACHE) {
            if(CACHE.size()==0){
                return false;
            }
            CachedAds cachedAds = CACHE.get(position);
            if(cachedAds==null){
                return false;
            }
            long expiryTime = cachedAds.getExpiryTime();
            if(System.currentTimeMillis()<=expiryTime){
                return true;
            }
            List<Ad> list = cachedAds.getAds();
            if (list!=null){
                for (Ad ad : list) {
                    ad.onDestroy();
                }
            }
            CACHE.remove(position);
            return false;
        }
    }


    /**
     * Serves from the cache when useCache is set and a valid entry exists, else loads from the
     * configs; the listener gets the loader's callbacks while this manager is live. After destroy,
     * a cached hit is still taken but not delivered.
     */
    private void deliverCachedOrLoad(AdPosition position, List<AdConfig> configs, OnAdListener listener, int availability, boolean useCache,boolean isBanner){
        if (useCache){
            List<Ad> list = takeCachedAds(position);
            if (list!=null){
                if (!destroyed){
                    listener.onAdLoaded(list);
                }
                return;
            }
        }
        // The new loader replaces the loader field, so a later destroy() stops this request only.
        if (isBanner) {
            loader = SyretorAdLoader.loadBannerAd(context,
                    position.getKey(), availability, configs, false, new ForwardingAdListener(listener));
        } else {
            loader = SyretorAdLoader.loadNativeAd(context,
                    position.getKey(), availability, configs, false, new ForwardingAdListener(listener));
        }
    }

    /**
     * Loads only to fill the cache. Nothing is requested while a valid entry exists, and results
     * go into CACHE with a one-hour lifetime instead of to a caller.
     */
    private void loadAds(AdPosition position, List<AdConfig> configs, int availability, boolean isBanner) {
        if (!hasValidCache(position)) {
            if(isBanner){
                loader = SyretorAdLoader.loadBannerAd(context,
                        position.getKey(), availability, configs, false, new CachingAdListener(position));
            }else {
                loader = SyretorAdLoader.loadNativeAd(context,
                        position.getKey(), availability, configs, false, new CachingAdListener(position));
            }

        }
    }

    public void putCache(AdPosition position, List<Ad> list) {
        synchronized (CACHE){
            CachedAds cachedAds = new CachedAds();
            cachedAds.setAds(list);
            // 1000*60*30 = 1,800,000 ms, which is thirty minutes. This replaces any existing entry
            // for the position.
            cachedAds.setExpiryTime(System.currentTimeMillis()+1000*60*30);
            CACHE.put(position,cachedAds);
        }
    }

    public void loadAd(AdPosition position, OnAdListener listener){
        LogUtils.logInfoTagged("zl-AdLoaderManager","load...........loadAd()....");
        AdConfigStore store = AdConfigStore.getInstance();
        boolean enabled = store.isAdEnabled(position);
        if(!enabled){
            listener.onAdLoadFail();
            return;
        }
        // preload fills only RESULT_NATIVE, NEW_RESULT_NATIVE and RESULT_SHUFFLE. The other
        // positions with useCache set find an entry only through putCache. HOME_BOOSTER and
        // UNKNOWN match no case, so their listener gets no callback.
        switch (position){
            case RESULT_NATIVE:
                // If the stored count is 0 or less, no request is made and the listener gets no
                // callback.
                int count = store.getNativeAdCount();
                if(count>0){
                    deliverCachedOrLoad(position,store.getNewResultNativeConfigs(),listener, count, true,false);
                }
                break;
            case RESULT_BANNER:
                deliverCachedOrLoad(position,store.getResultBannerConfigs(),listener, 1, false,true);
                break;
            case RESULT_SHUFFLE:
                deliverCachedOrLoad(position,store.getShuffleConfigs(),listener, 1, true,false);
                break;
            case DESKTOP_WIDGET:
                deliverCachedOrLoad(position,store.getWidgetConfigs(),listener, 1, true,false);
                break;
            case DESKTOP_BOOSTER:
                deliverCachedOrLoad(position,store.getDesktopBoosterConfigs(),listener, 1, true,false);
                break;
            case NOTIFY_BOOSTER:
                deliverCachedOrLoad(position,store.getNotifyBoosterConfigs(),listener, 1, true,false);
                break;
            case NOTIFY_CLEAR:
                deliverCachedOrLoad(position,store.getNotifyClearConfigs(),listener, 1, false,false);
                break;
            case CHARGE_PAGE:
                deliverCachedOrLoad(position,store.getChargePageConfigs(),listener, 1, false,false);
                break;
            case NEW_RESULT_NATIVE:
                // Asks for one ad, but preload fetches nativeAdCount ads for this position, so a
                // cache hit can deliver more than one.
                deliverCachedOrLoad(position,store.getNewResultNativeConfigs(),listener, 1, true,false);
                break;
            case RESULT_INSET:
                deliverCachedOrLoad(position,store.getResultInsetConfigs(),listener,1,false,false);
                break;
        }
    }

    /**
     * Only the result native positions and RESULT_SHUFFLE are fetched ahead. Other positions and disabled
     * positions are skipped.
     */
    public void preload(AdPosition position) {

        AdConfigStore store = AdConfigStore.getInstance();
        boolean enabled = store.isAdEnabled(position);
        if(!enabled){
            return;
        }
        switch (position){
            case NEW_RESULT_NATIVE:
            case RESULT_NATIVE:
                int count = store.getNativeAdCount();
                if(count>0){
                    loadAds(position,store.getNewResultNativeConfigs(),count,false);
                }
                break;
            case RESULT_SHUFFLE:
                loadAds(position,store.getShuffleConfigs(),1,false);
                break;
        }
    }

    /**
     * Listeners wrapped by this instance then receive nothing. Entries from CachingAdListener are
     * still stored, because that listener ignores the flag.
     */
    public void destroy() {
        if (loader != null) {
            loader.onDestroy();
        }
        destroyed = true;
    }


    /**
     * Only writes results into CACHE. Failure, end, close and click are ignored, so a failed
     * preload leaves no entry.
     */
    private class CachingAdListener implements OnAdListener {
        AdPosition position;
        CachingAdListener(AdPosition position){
            this.position = position;
        }

        @Override
        public void onAdClick(Ad ad) {

        }

        @Override
        public void onAdLoadFail() {

        }

        @Override
        public void onAdLoadEnd() {

        }

        @Override
        public void onAdClose() {

        }


        @Override
        public void onAdLoaded(List<Ad> list) {
            synchronized (CACHE){
                new StringBuilder().append("native onAdLoaded is size = ").append(list.size());
                CachedAds cachedAds = new CachedAds();
                // 1000*60*60 = 3,600,000 ms, which is one hour. This replaces any existing entry
                // for the position.
                cachedAds.setExpiryTime(System.currentTimeMillis()+1000*60*60);
                cachedAds.setAds(list);
                CACHE.put(position,cachedAds);
            }
        }
    }

    /**
     * Pairs a list with an absolute expiry in epoch milliseconds, which is compared against
     * System.currentTimeMillis().
     */
    private static class CachedAds {
        private long expiryTime;
        private List<Ad> ads;

        long getExpiryTime() {
            return expiryTime;
        }

        void setExpiryTime(long expiryTime) {
            this.expiryTime = expiryTime;
        }

        List<Ad> getAds() {
            return ads;
        }

        void setAds(List<Ad> ads) {
            this.ads = ads;
        }
    }


    /**
     * As an inner class it reads the owning manager's destroyed flag when each callback fires, not
     * when the load began.
     */
    private class ForwardingAdListener implements OnAdListener {
        private OnAdListener listener;

        ForwardingAdListener(OnAdListener listener) {
            this.listener = listener;
        }

        @Override
        public void onAdLoaded(List<Ad> ads) {
            if (!destroyed) {
                listener.onAdLoaded(ads);
            } else if (ads != null) {
                for (Ad ad : ads) {
                    ad.onDestroy();
                }
            }
        }

        @Override
        public void onAdLoadFail() {
            if (!destroyed) {
                listener.onAdLoadFail();
            }
        }

        @Override
        public void onAdLoadEnd() {
            if (!destroyed) {
                listener.onAdLoadEnd();
            }
        }

        @Override
        public void onAdClose() {
            if (!destroyed) {
                listener.onAdClose();
            }
        }

        @Override
        public void onAdClick(Ad ad) {
            if (!destroyed) {
                listener.onAdClick(ad);
            }
        }
    }
}
