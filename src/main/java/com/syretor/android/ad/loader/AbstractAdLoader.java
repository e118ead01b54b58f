/*
 * Base class for one network-specific ad request. A subclass implements doLoad and reports its
 * outcome by calling the final onAdLoaded, onAdLoadFail and onAdClick methods that this class
 * implements as an AdLoadListener. Those methods forward to the single listener set through
 * setListener. load and the fail, click and loaded callbacks move onto the main thread through
 * mainHandler when they are called from another thread. destroy sets a flag that stops further
 * loads and drops later results, and it clears the context and listener.
 */
package com.syretor.android.ad.loader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.syretor.android.ad.Ad;
import com.syretor.android.ad.AdConfig;
import com.syretor.android.ad.util.AdUtils;
import com.syretor.android.ad.util.FileUtils;

public abstract class AbstractAdLoader<CONFIG extends AdConfig> implements AdLoadListener {
    private final CONFIG config;
    private final AdLoadParams params;
    private Context context;
    /**
     * Bound to the main looper, so every Runnable posted here runs on the UI thread whatever
     * thread posted it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AdLoadListener listener;
    /**
     * Once destroy sets this to true, nothing clears it, so a destroyed loader stays inert.
     */
    private boolean destroyed;

    protected AbstractAdLoader(Context context, CONFIG config, AdLoadParams params) {
        this.context = context;
        this.config = config;
        this.params = params;
        destroyed = false;
    }

    /**
     * After destroy this does nothing, and no failure is reported; otherwise doLoad always runs on
     * the main thread, either directly or through a posted Runnable.
     */
    public void load() {
        if(isDestroyed()) {
            logInfo("ad loader is destroyed, skip load");
            return;
        }

        if(Looper.myLooper() == Looper.getMainLooper()) {
            doLoad(config, params);
        }else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    doLoad(config, params);
                }
            });
        }
    }

    /**
     * The listener is copied into a final local so the posted Runnable still has it if setListener
     * or destroy changes the field before the Runnable runs.
     */
    @Override
    public final void onAdLoadFail() {
        logInfo("ad load back: fail");

        final AdLoadListener listener = this.listener;
        if(listener == null || isDestroyed()) {
            return;
        }
        if(Looper.myLooper() == Looper.getMainLooper()) {
            listener.onAdLoadFail();
        }else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onAdLoadFail();
                }
            });
        }
    }

    /**
     * Forwarded on the calling thread without a destroyed check; after destroy the listener is
     * null, so the close is dropped.
     */
    @Override
    public void onAdClose() {
        logInfo("ad close");
        final AdLoadListener listener = this.listener;
        if(listener != null) {
            listener.onAdClose();
        }
    }

    public final Context getContext() {
        return context;
    }

    protected CONFIG getConfig() {
        return config;
    }

    protected boolean isDestroyed() {
        return destroyed;
    }

    /**
     * Clearing context makes getContext, and so downloadResource, see null afterwards.
     */
    public void destroy() {
        this.destroyed = true;
        this.context = null;
        this.listener = null;
        logInfo("ad load destroyed");
    }

    protected boolean isCacheDisabled() {
        return !params.cacheEnabled;
    }

    /**
     * Called on the main thread; the implementation must finish by calling onAdLoaded or
     * onAdLoadFail on this instance so the result reaches the listener.
     */
    abstract protected void doLoad(CONFIG config, AdLoadParams params);

    public void setListener(AdLoadListener listener) {
        this.listener = listener;
    }

    /**
     * Reached through the click listener that onAdLoaded installs on each ad; clicks after destroy
     * are dropped.
     */
    @Override
    public final void onAdClick(final Ad ad) {
        logInfo("ad click(title: %s)", ad.getTitle());

        final AdLoadListener listener = this.listener;
        if(listener != null && !isDestroyed()) {
            if(Looper.myLooper() == Looper.getMainLooper()) {
                listener.onAdClick(ad);
            }else {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAdClick(ad);
                    }
                });
            }
        }
    }

    protected boolean isWeighted() {
        return params.weighed;
    }

    /**
     * A result that arrives after destroy is released at once with ad.onDestroy. Otherwise the ad
     * is tagged with this config's position and source id, and its clicks are routed back through
     * onAdClick before delivery.
     */
    @Override
    public final void onAdLoaded(Ad ad) {
        logInfo("ad load back: completed");

        if(isDestroyed()) {
            ad.onDestroy();
            logInfo("ad load back: is destroyed");
            return;
        }

        ad.setAdSourceInfo(config.getAdPosition(), config.getAdSourceId());

        ad.setOnAdClickListener(new Ad.OnAdClickListener() {
            @Override
            public void onClicked(Ad ad) {
                onAdClick(ad);
            }
        });

        if(Looper.myLooper() == Looper.getMainLooper()) {
            dispatchLoaded(ad);
        }else {
            final Ad finalAd = ad;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    dispatchLoaded(finalAd);
                }
            });
        }
    }

    /**
     * Reads the listener when it runs, which for a posted delivery is later than the call to
     * onAdLoaded.
     */
    private void dispatchLoaded(Ad ad) {
        AdLoadListener listener = this.listener;
        if(listener != null) {
            listener.onAdLoaded(ad);
        }
    }

    /**
     * Returns the local path from FileUtils.download, or null when the url is empty or the
     * download yields an empty path; resource is only a label for the log lines.
     */
    protected String downloadResource(String url, String resource) {
        if(TextUtils.isEmpty(url)) {
            logInfo("download %s url == null", resource);
            return null;
        }

        logInfo("download %s: %s", resource, url);
        final String path = FileUtils.download(getContext(), url);
        if(TextUtils.isEmpty(path)) {
            logInfo("%s download fail", resource);
            return null;
        }

        return path;
    }

    /**
     * Each line is prefixed with "position: sourceId: ", so lines from different loaders can be
     * told apart.
     */
    protected void logInfo(String format, Object ... args) {
        AdUtils.log(AdUtils.makeTag("AdLoader"), config.getAdPosition() + ": "+ config.getAdSourceId() + ": " + format, args);
    }
}
