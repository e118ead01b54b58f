/*
 * Requests one fullscreen ad through an AdLoader and, when the response arrives, routes it by ad
 * type either to a newly built InterstitialAd or to the shared VideoController, whichever then
 * becomes currentAd. The constructor builds the loader and the video controller. load() tags the
 * settings with the multi-format ad type and starts the request. The loader then calls onReceiveAd
 * on this object, which picks the path. show(), isAdReady() and destroy() act on currentAd, while
 * the video getters and setters always go straight to the VideoController.
 */
package com.smaato.soma.multiadformat;

import android.content.Context;

import c.g1_2;
import c.o0_2;

import com.smaato.soma.AdLoadListener;
import com.smaato.soma.AdLoader;
import com.smaato.soma.AdLoaderConfig;
import com.smaato.soma.AdResponse;
import com.smaato.soma.AdSettings;
import com.smaato.soma.AdSettingsProvider;
import com.smaato.soma.AdType;
import com.smaato.soma.SafeTask;
import com.smaato.soma.debug.DebugCategory;
import com.smaato.soma.debug.DebugLog;
import com.smaato.soma.debug.DebugMessage;
import com.smaato.soma.interstitial.InterstitialAd;
import com.smaato.soma.interstitial.InterstitialEventListener;
import com.smaato.soma.interstitial.InterstitialListener;
import com.smaato.soma.internal.AdLoaderFactory;
import com.smaato.soma.internal.requests.AdRequestLoader;
import com.smaato.soma.internal.requests.RequestConfig;
import com.smaato.soma.internal.requests.settings.SettingsManager;
import com.smaato.soma.internal.requests.settings.UserSettings;
import com.smaato.soma.internal.utilities.Utilities;
import com.smaato.soma.mediation.MediationLoader;
import com.smaato.soma.video.VideoController;
import com.smaato.soma.video.VideoEventListener;

/**
 * MultiAdFormatInterstitial requests fullscreen ads and, depending on the received ad type,
 * loads them either as display interstitials (display, image, rich media) or as video ads (video, VAST).
 * <p>
 * The loaded ad is shown with {@link #show()}; events are delivered to the listener set with
 * {@link #setListener(InterstitialListener)}.
 */
public class MultiAdFormatInterstitial implements AdLoadListener, AdSettingsProvider, AdLoaderConfig {
    private static final String LOG_TAG = "b";
    private final Context context;
    private AdLoader adLoader;
    /**
     * Null until onReceiveAd routes a non-error display or video response; show() and isAdReady()
     * depend on it.
     */
    private AdFormatController currentAd;
    /**
     * Created once in initialize() and reused as currentAd for every video response; all video
     * getters and setters delegate to it.
     */
    private VideoController videoController;
    private InterstitialListener listener;
    /**
     * Set from every response in onReceiveAd, failed ones included, and returned by
     * retrieveSessionId().
     */
    private String sessionId;

    /**
     * @param context the application or activity context
     */
    public MultiAdFormatInterstitial(final Context context) {
        this.context = context;
        initialize();
    }

    /**
     * Display path: builds a fresh InterstitialAd for each display response, makes it currentAd,
     * copies mediation data and the loader's settings into it, and hands it the received response.
     */
    private void loadInterstitial(final AdLoader loader, final AdResponse response) {
        new SafeTask<Void>() {
            private void configureAd(final InterstitialAd interstitialAd){
                // Casts the adLoader field, not the loader argument, so this path requires the
                // factory-created loader to be an AdRequestLoader.
                final AdRequestLoader requestLoader = (AdRequestLoader) adLoader;
                final MediationLoader.MediationAd mediationAd = requestLoader.getMediationAd();
                if (mediationAd != null) {
                    interstitialAd.setMediationAd(mediationAd);
                }

                requestLoader.setRequestConfig(interstitialAd.getRequestConfig());
            }

            @Override
            public Void run() {
                final InterstitialAd interstitialAd = new InterstitialAd(context);
                currentAd = interstitialAd;
                configureAd(interstitialAd);
                interstitialAd.setAdSettings(adLoader.getAdSettings());
                interstitialAd.setUserSettings(adLoader.getUserSettings());
                // The listener value is copied at this moment, so a later setListener() call does
                // not reach an interstitial already created; the video path instead reads the
                // field on each event.
                interstitialAd.setListener(listener);
                // The response already received is handed over directly, so the interstitial
                // renders it without issuing another request.
                interstitialAd.loadAd(loader, response);

                return null;
            }
        }.execute();
    }

    /**
     * Video path: reuses the single VideoController as currentAd, copies the loader's settings
     * into it and feeds it the response.
     */
    private void loadVideo(final AdLoader loader, final AdResponse response) {
        new SafeTask<Void>() {
            @Override
            public Void run() {
                currentAd = videoController;
                videoController.setAdSettings(adLoader.getAdSettings());
                videoController.setUserSettings(adLoader.getUserSettings());
                // Each callback reads the outer listener field when the event fires, so whichever
                // listener is set at that moment receives it.
                videoController.setListener(new VideoEventListener() {
                    @Override
                    public void onVideoFinished() {
                        // onVideoFinished exists only on InterstitialEventListener, so a plain
                        // InterstitialListener is not told when the video completes.
                        if (listener instanceof InterstitialEventListener) {
                            ((InterstitialEventListener) listener).onVideoFinished();
                        }
                    }

                    @Override
                    public void onFailedToLoadAd() {
                        listener.onFailedToLoadAd();
                    }

                    @Override
                    public void onReadyToShow() {
                        listener.onReadyToShow();
                    }

                    @Override
                    public void onWillClose() {
                        listener.onWillClose();
                    }

                    @Override
                    public void onWillOpenLandingPage() {
                        listener.onWillOpenLandingPage();
                    }

                    @Override
                    public void onWillShow() {
                        listener.onWillShow();
                    }
                });

                videoController.onReceiveAd(loader, response);
                return null;
            }
        }.execute();
    }

    /**
     * Runs once from the constructor; most methods use videoController or adLoader without a null
     * check, so they rely on this having completed.
     */
    private void initialize() {
        new SafeTask<Void>() {
            @Override
            public Void run() {
                videoController = new VideoController(context);
                adLoader = AdLoaderFactory.getInstance().createLoader(context, null);
                // Registering this object as the loader's listener is what makes onReceiveAd run
                // after load().
                adLoader.setListener(MultiAdFormatInterstitial.this);
                SettingsManager.getInstance().loadSettings();
                RequestConfig.getInstance().init(context);
                return null;
            }
        }.execute();
    }

    public boolean isVideoSkippable() {
        return videoController.isVideoSkippable();
    }

    public boolean isVideoMuted() {
        return videoController.isVideoMuted();
    }

    /**
     * Used with isVideoAdType to choose the path in onReceiveAd; a type matching neither, such as
     * MULTI_AD_FORMAT_INTERSTITIAL itself, is dropped without any listener call.
     */
    @g1_2
    boolean isDisplayAdType(final AdType adType) {
        return adType == AdType.DISPLAY || adType == AdType.IMAGE || adType == AdType.RICH_MEDIA;
    }

    /**
     * False until a display or video response has been routed, since currentAd starts null; after
     * that the routed ad decides.
     */
    public boolean isAdReady() {
        return currentAd != null && currentAd.isAdReady();
    }

    public boolean isVideoLoaded() {
        return videoController.isVideoLoaded();
    }

    public boolean isVideoStarted() {
        return videoController.isVideoStarted();
    }

    public boolean isVideoFinished() {
        return videoController.isVideoFinished();
    }

    @g1_2
    boolean isVideoAdType(final AdType adType) {
        return adType == AdType.VIDEO || adType == AdType.VAST;
    }

    public boolean isVideoClickable() {
        return videoController.isVideoClickable();
    }

    public void setVolume(final int volumePercentage) {
        videoController.setVolume(volumePercentage);
    }

    /**
     * Set this before load(): an error response and every video callback call the listener
     * directly, and the display path captures the value current when the response arrives.
     */
    public void setListener(final InterstitialListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the controller used by later video responses and by all video getters and setters;
     * the controller set earlier is not destroyed here.
     */
    @g1_2
    void setVideoController(VideoController videoController) {
        this.videoController = videoController;
    }

    public void setSkipOffset(final int seconds) {
        videoController.setSkipOffset(seconds);
    }

    /**
     * With no routed ad this only logs an error; nothing is shown and no listener is told.
     */
    public void show() {
        if (currentAd == null) {
            DebugLog.log(new DebugMessage(LOG_TAG, "Multi-ad format interstitial isn't ready", 1, DebugCategory.ERROR));
            return;
        }
        currentAd.show();
    }

    /**
     * Forces the ad type on the settings object from getAdSettings() before every request, so any
     * type a caller set earlier is replaced.
     */
    @Override
    public void load() {
        new SafeTask<Void>() {
            @Override
            public Void run() {
                if (Utilities.getInstance().isEnabled()) {
                    Utilities.getInstance().refresh();
                }
                getAdSettings().setAdType(AdType.MULTI_AD_FORMAT_INTERSTITIAL);
                adLoader.load();
                return null;
            }
        }.execute();
    }

    /**
     * Order is currentAd first, then the video controller and the loader, each only if present; a
     * missing currentAd is logged but does not stop the rest.
     */
    public void destroy() {
        if (currentAd == null) {
            DebugLog.log(new DebugMessage(LOG_TAG, "Multi-ad format interstitial isn't ready", 1, DebugCategory.ERROR));
        } else {
            currentAd.destroy();
        }

        if (null != videoController) {
            videoController.destroy();
        }

        if (null != adLoader) {
            adLoader.destroy();
        }
    }

    @Override
    public AdSettings getAdSettings() {
        return new SafeTask<AdSettings>() {
            @Override
            public AdSettings run() {
                return adLoader.getAdSettings();
            }
        }.execute();
    }

    @Override
    public UserSettings getUserSettings() {
        return new SafeTask<UserSettings>() {
            @Override
            public UserSettings run() {
                return adLoader.getUserSettings();
            }
        }.execute();
    }

    @Override
    public boolean isLoading() {
        return new SafeTask<Boolean>() {
            @Override
            public Boolean run() {
                return adLoader.isLoading();
            }
        }.execute();
    }

    /**
     * Called by adLoader after load(). Example: a VAST response whose status is not ERROR goes to
     * loadVideo, an IMAGE one goes to loadInterstitial, and an ERROR status reports
     * onFailedToLoadAd whatever the type.
     */
    @Override
    public void onReceiveAd(final AdLoader loader, final AdResponse response) {
        new SafeTask<Void>() {
            @Override
            public Void run() {
                // Stored before the status check, so even a failed response updates the session
                // id.
                sessionId = response.getSessionId();
                if (response.getStatus() != AdResponse.ResponseStatus.ERROR) {
                    if (isDisplayAdType(response.getAdType())) {
                        loadInterstitial(loader, response);
                    } else if (isVideoAdType(response.getAdType())) {
                        loadVideo(loader, response);
                    }
                } else {
                    listener.onFailedToLoadAd();
                }
                return null;
            }
        }.execute();
    }

    @Override
    @o0_2
    public String retrieveSessionId() {
        return sessionId;
    }

    public void setMuted(boolean muted) {
        videoController.setMuted(muted);
    }

    @Override
    public void setAdSettings(AdSettings adSettings) {
        new SafeTask<Void>() {
            @Override
            public Void run() {
                adLoader.setAdSettings(adSettings);
                return null;
            }
        }.execute();
    }

    @Override
    public void setLocationUpdateEnabled(boolean locationUpdateEnabled) {
        new SafeTask<Void>() {
            @Override
            public Void run() {
                adLoader.setLocationUpdateEnabled(locationUpdateEnabled);
                return null;
            }
        }.execute();
    }

    @Override
    public void setUserSettings(UserSettings userSettings) {
        new SafeTask<Void>() {
            @Override
            public Void run() {
                adLoader.setUserSettings(userSettings);
                return null;
            }
        }.execute();
    }

    /**
     * Video state is read from the controller even when the current ad is a display interstitial.
     */
    public int getCurrentPosition() {
        return videoController.getCurrentPosition();
    }

    public int getVideoDuration() {
        return videoController.getVideoDuration();
    }

    public boolean isVideoComplete() {
        return videoController.isVideoComplete();
    }

    public boolean isVideoPlaying() {
        return videoController.isVideoPlaying();
    }
}
