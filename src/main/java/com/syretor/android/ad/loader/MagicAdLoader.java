/*
 * Loads up to maxCount ads for one ad position by trying its configured ad sources one after
 * another. load first applies the position's show-distance and show-hour rules. It then splits the
 * sources that have a matching AdConfig into a quota list and a weight list. loadNextSource takes
 * the next usable source, and startLoad hands it to a MultipleAdLoader that reports back through
 * this class's OnAdListener methods. Each onAdLoadEnd from that loader either chains to the next
 * source or, once enough ads are loaded or no sources remain, delivers the result to the outer
 * listener. The one-by-one and duplicate-removal options come from the global AdLoaderConfig.
 */
package com.syretor.android.ad.loader;

import android.content.Context;
import android.text.TextUtils;

import com.syretor.android.ad.Ad;
import com.syretor.android.ad.AdConfig;
import com.syretor.android.ad.AdLoader;
import com.syretor.android.ad.AdLoaderConfig;
import com.syretor.android.ad.SyretorAdLoader;
import com.syretor.android.ad.OnAdListener;
import com.syretor.android.ad.config.AdConfigStore;
import com.syretor.android.ad.database.AdPosition;
import com.syretor.android.ad.database.AdSource;
import com.syretor.android.ad.store.AdIdStore;
import com.syretor.android.ad.util.AdUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

public class MagicAdLoader implements AdLoader, OnAdListener {
    private final String position;
    private final int maxCount;
    private final HashMap<String, AdConfig> configsBySourceId = new HashMap<String, AdConfig>();
    private final ArrayList<AdSource> quotaSources = new ArrayList<AdSource>();
    private final ArrayList<AdSource> weighSources = new ArrayList<AdSource>();
    /**
     * load moves the state from 0 to 1 and onDestroy sets it to 2; every later callback checks for
     * 2 through releaseIfDestroyed.
     */
    private final AtomicInteger state = new AtomicInteger(0);//0未调用load方法; 1正在加载; 2destroyed
    private final boolean cacheEnabled;
    private final AdLoaderConfig loaderConfig;
    private Context context;
    private OnAdListener listener;
    /**
     * A running total across all sources; startLoad asks each new source only for maxCount minus
     * this.
     */
    private int loadedCount;
    private MultipleAdLoader currentLoader;
    /**
     * Used only in batch mode, where it collects ads from every source until onAdLoadEnd hands
     * them over together.
     */
    private ArrayList<Ad> loadedAds;

    public MagicAdLoader(Context context,
                         String position,
                         int maxCount,
                         List<AdConfig> configs,
                         boolean cacheEnabled,
                         OnAdListener listener) {
        this.context = context;
        this.position = position;
        this.maxCount = maxCount;
        this.cacheEnabled = cacheEnabled;
        this.listener = listener;
        loadedCount = 0;
        loaderConfig = SyretorAdLoader.getAdLoaderConfig();

        // Keyed by source id, so a later config with the same id replaces an earlier one.
        for(AdConfig config : configs) {
            configsBySourceId.put(config.getAdSourceId(), config);
        }
    }

    /**
     * Quota sources are tried in list order before any weighted source. A source is skipped once
     * its stored load count has reached its quota. Removing the config from the map lets a source
     * that sits in both lists load at most once.
     */
    private void loadNextSource() {
        if(releaseIfDestroyed()) {
            return;
        }

        logInfo("check quota ad source list...");
        //配额来源
        while(!quotaSources.isEmpty()) {
            AdSource adSource = quotaSources.remove(0);
            logInfo("quota ad source: %s", adSource.toString());
            int count = AdIdStore.getInstance().getSourceLoadCount(position, adSource.getSourceId());
            if(count >= adSource.getQuota()) {
                logInfo("ad source(%s)'s quota has been used, check next one", adSource.getSourceId());
                continue;
            }

            AdConfig config = configsBySourceId.remove(adSource.getSourceId());
            if(config == null) {
                logInfo("exception：skip this ad source(%s) and check next one", adSource.getSourceId());
                continue;
            }

            startLoad(config, adSource, false);
            return;
        }

        //权重
        logInfo("check weigh ad source list...");
        while(!weighSources.isEmpty()) {
            // pickWeighted also removes the chosen source, so this loop always shrinks the list
            // and ends.
            AdSource adSource = pickWeighted(weighSources);
            logInfo("weigh ad source: %s", adSource.toString());
            AdConfig config = configsBySourceId.remove(adSource.getSourceId());
            if(config == null) {
                logInfo("this ad source(%s) has be used, skip and check next one", adSource.getSourceId());
                continue;
            }
            startLoad(config, adSource, true);
            return;
        }

        // Also reached when every remaining source was skipped; onAdLoadEnd then finds no pending
        // sources and finishes.
        logInfo("weigh list is empty, load end");
        onAdLoadEnd();
    }

    private boolean hasPendingSources() {
        return !quotaSources.isEmpty() || !weighSources.isEmpty();
    }

    /**
     * @return 释放成功
     */
    private boolean releaseIfDestroyed() {
        // Buffered ads are released here because once the loader is destroyed the listener is gone
        // and nothing else would take them.
        if(state.get() == 2) {
            if(loadedAds != null && !loadedAds.isEmpty()) {
                for(Ad ad : loadedAds) {
                    ad.onDestroy();
                }
                loadedAds.clear();
            }
            return true;
        }
        return false;
    }

    public void load() {
        // getAndSet makes a second call throw, and so does a call after onDestroy, because any
        // state other than 0 fails the check.
        if(state.getAndSet(1) != 0) {
            throw new IllegalStateException("this ad loader can only invoke once");
        }

        // Every early exit in this method goes through onAdLoadEnd, so the listener still gets a
        // failure and an end notice.
        if(configsBySourceId.isEmpty()) {
            onAdLoadEnd();
            return;
        }

        AdTrackerDispatcher.getInstance().onAdLoadInvoke(position);

        // ****** 以下代码判断 距离距离、投放时段 逻辑 ******
        // 获取该广告位下的广告来源列表
        AdPosition adPosition = AdConfigStore.getInstance(context).getAdPosition(position);
        if (adPosition == null) {
            logInfo("This position's config is null, exit");
            onAdLoadEnd();
            return;
        }

        List<AdSource> sources = adPosition.getAdSources();
        if (sources == null || sources.isEmpty()) {
            logInfo("This position's ad source is empty, exit");
            onAdLoadEnd();
            return;
        }

        // 获取距离
        long distance = adPosition.getShowDistance();
        // A distance of d lets one load through and then skips the next d calls. For example, with
        // d = 2 and stored counts 0, 1, 2, 3, the checks (1+1)%3 = 2 and (2+1)%3 = 0 skip the
        // calls at counts 1 and 2, while count 0 and (3+1)%3 = 1 load. Each skipped call still
        // increments the stored count.
        if (distance > 0) {
            int mAdLoadedCount = AdIdStore.getInstance().getPositionLoadCount(position);
            if (mAdLoadedCount > 0 && (mAdLoadedCount + 1) % (distance + 1) != 1) {
                logInfo("distance skip! distance=%s, mAdLoadedCount=%s", distance, mAdLoadedCount);
                AdIdStore.getInstance().increasePositionLoadCount(position);
                onAdLoadEnd();
                return;
            }
        }

        // 获取投放时段
        String showTimes = adPosition.getShowTimes();
        if (!TextUtils.isEmpty(showTimes)) {
            // Compares the current hour (0–23, local time) with each comma-separated entry. For
            // example, "9, 21" allows loading only during those two hours, and an entry that does
            // not parse as a number is ignored.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH", Locale.getDefault());
            Date date = new Date();
            int currentHour = Integer.parseInt(simpleDateFormat.format(date));
            String[] split = showTimes.trim().split(",");
            boolean isShowTime = false;
            for (String time : split) {
                try {
                    int showTime = Integer.parseInt(time.trim());
                    if (currentHour == showTime) {
                        isShowTime = true;
                        break;
                    }
                } catch (Exception e) {
                    continue;
                }
            }
            if (!isShowTime) {
                logInfo("show time skip! show_times=%s, current time=%s", showTimes, currentHour);
                onAdLoadEnd();
                return;
            }
        }
        // ****** 上述代码判断 距离距离、投放时段 逻辑 ******

        logInfo("ad source count: %d", sources.size());
        // Keeps only sources that have a config. A source with both a quota and a weight goes into
        // both lists, and one with neither goes into neither.
        for(AdSource adSource : sources) {
            if(configsBySourceId.containsKey(adSource.getSourceId())) {
                if(adSource.getQuota() > 0) {//quota
                    quotaSources.add(adSource);
                }
                if(adSource.getWeight() > 0) {//weigh
                    weighSources.add(adSource);
                }
            }
        }

        if(AdUtils.isDebug()) {
            if(!quotaSources.isEmpty()) {
                for(AdSource adSource : quotaSources) {
                    logInfo("quota -> ad_source: %s, value: %d", adSource.getSourceId(), adSource.getQuota());
                }
            }
            if(!weighSources.isEmpty()) {
                for(AdSource adSource : weighSources) {
                    logInfo("weigh -> ad_source: %s, value: %d", adSource.getSourceId(), adSource.getWeight());
                }
            }
        }

        if(quotaSources.isEmpty() && weighSources.isEmpty()) {
            logInfo("No quota ad source and no weigh ad source, exit");
            onAdLoadEnd();
            return;
        }

        //通知广告开始加载
        AdTrackerDispatcher.getInstance().onAdLoadStart(position);

        loadNextSource();
    }

    @Override
    public void onAdClick(Ad ad) {
        final OnAdListener listener = this.listener;
        if(listener != null) {
            listener.onAdClick(ad);
        }
    }

    @Override
    public void onAdClose() {
        final OnAdListener listener = this.listener;
        if(listener != null) {
            listener.onAdClose();
        }
    }

    /**
     * Called by the MultipleAdLoader after each source finishes, and also called directly on early
     * exits. In one-by-one mode the ads have already been sent as they arrived, so a failure is
     * reported only if none came. In batch mode all collected ads are sent at once, or a failure
     * is sent if the list is empty or null.
     */
    @Override
    public void onAdLoadEnd() {
        if(releaseIfDestroyed()) {
            return;
        }

        if(loadedCount >= maxCount || !hasPendingSources()) {
            if(loaderConfig.isOneByeOne()){
                if(loadedCount==0){
                    dispatchAds(null);
                }
            }else{
                dispatchAds(loadedAds);
                loadedAds = null;
            }
            final OnAdListener listener = this.listener;
            if (listener != null) {
                listener.onAdLoadEnd();
            }
        }else {
            loadNextSource();
        }
    }

    @Override
    public void onAdLoadFail() {

    }

    /**
     * Counts the ads even in one-by-one mode, where they are forwarded immediately instead of
     * being buffered.
     */
    @Override
    public void onAdLoaded(final List<Ad> ads) {
        if(releaseIfDestroyed()) {
            return;
        }

        loadedCount += ads.size();

        if(loaderConfig.isOneByeOne()) {
            dispatchAds(ads);
        }else {
            if (loadedAds == null) {
                loadedAds = new ArrayList<>();
            }
            loadedAds.addAll(ads);
        }
    }

    /**
     * Destroys the running MultipleAdLoader and empties both source lists, so any callback that
     * arrives later finds state 2 and stops.
     */
    @Override
    public void onDestroy() {
        state.set(2);
        if(currentLoader != null) {
            currentLoader.destroy();
            currentLoader = null;
        }
        context = null;
        listener = null;
        quotaSources.clear();
        weighSources.clear();
        logInfo("MagicAdLoader destroyed");
    }

    /**
     * Draws a random point in [0, totalWeight) and walks the cumulative weights. For example, with
     * weights 3 and 1 the total is 4; a draw of 0–2 picks the first source and a draw of 3 picks
     * the second. The chosen source is removed from the list.
     */
    private static AdSource pickWeighted(ArrayList<AdSource> weightValues) {
        if(weightValues.size() == 1) {
            return weightValues.remove(0);
        }

        int totalWeight = 0;
        for(AdSource weightValue : weightValues) {
            totalWeight += weightValue.getWeight();
        }

        // totalWeight is positive here because load adds only sources whose weight is greater than
        // 0.
        int sum = new Random().nextInt(totalWeight);
        for(AdSource weightValue : weightValues) {
            if(sum < weightValue.getWeight()) {
                weightValues.remove(weightValue);
                return weightValue;
            }
            sum -= weightValue.getWeight();
        }

        // Reached only if the walk never lands on a source; then the first source is taken.
        return weightValues.remove(0);
    }

    private void startLoad(final AdConfig config, AdSource source, boolean weighed) {
        // For example, with maxCount 3 and 1 ad already loaded, this source is asked for 2.
        final int count = maxCount - loadedCount;
        if(count <= 0) {
            onAdLoadEnd();
            return;
        }

        currentLoader = new MultipleAdLoader(context, count, config, source, weighed, cacheEnabled, this);
        currentLoader.setOptions(loaderConfig.needRemovalRepeated(), loaderConfig.isOneByeOne());
        logInfo("start load ad(ad source: %s, is weigh: %s)", config.getAdSourceId(), weighed);
        currentLoader.startLoading();
    }

    /**
     * With no listener, for example after onDestroy, the ads are released instead of being left
     * unowned; an empty or null list becomes onAdLoadFail.
     */
    private void dispatchAds(final List<Ad> ads) {
        if(listener == null) {
            if(ads != null && !ads.isEmpty()) {
                for(Ad ad : ads) {
                    ad.onDestroy();
                }
            }
        }else if(ads != null && !ads.isEmpty()) {
            listener.onAdLoaded(ads);
        } else {
            listener.onAdLoadFail();
        }
    }

    private void logInfo(String format, Object ... args) {
        AdUtils.log(AdUtils.makeTag(AdUtils.makeTag("MagicAdLoader")), position + ": " + format, args);
    }
}
