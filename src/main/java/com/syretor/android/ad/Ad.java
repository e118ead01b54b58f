/*
 * Holds one ad's content (text, remote URLs and local paths of downloaded icon, main image and
 * ad-choices images) and drives how it is bound to views and reported. Callers fill it through
 * setters, bind it with displayIcon, displayImage, displayAdChoicesIcon and registerView, and call
 * onShow once it is on screen. Taps on registered views pass through the shared internal listener
 * into clickAd. onShow and clickAd each report at most once per instance, through the tracker
 * dispatcher, optional config-store counters and callback URLs fetched on background threads.
 * onDestroy releases the loader, listeners and views, and deletes the downloaded files.
 */
package com.syretor.android.ad;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.syretor.android.ad.store.AdIdStore;
import com.syretor.android.ad.config.AdConfigStore;
import com.syretor.android.ad.http.AdHttpClient;
import com.syretor.android.ad.util.AdUtils;
import com.syretor.android.ad.util.FileUtils;
import com.syretor.android.ad.util.HashUtils;
import com.syretor.android.ad.loader.AbstractAdLoader;
import com.syretor.android.ad.loader.AdTrackerDispatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * the ad interface, you can get ad information here.
 */
public abstract class Ad {
    /**
     * Only non-empty URLs are stored, duplicates included; worker threads later iterate these same
     * lists.
     */
    private final ArrayList<String> adShownCallbackUrls = new ArrayList<>();
    private final ArrayList<String> adClickedCallbackUrls = new ArrayList<>();
    /**
     * A value of true means the report is still pending; getAndSet(false) in onShow and clickAd
     * lets only the first call through, even across threads.
     */
    private final AtomicBoolean impressionSent;
    private final AtomicBoolean clickSent;
    /**
     * When true, impressions and clicks are also counted in AdConfigStore.
     */
    private final boolean trackEvents;
    private String title;
    private String description;
    private String callToAction;
    private String iconUrl;
    private String iconPath;
    private String adSourceName;
    private String adSourceId;
    private String imgUrl;
    private String imgPath;
    private String adClickUrl;
    private String adChoicesUrl;
    private String adChoicesTxt;
    private String adChoicesPath;
    private String adChoicesClickUrl;
    private String adHtml;
    /**
     * Views that received the click listener; kept so clearViewClickListeners can detach them
     * later. Null until registerView finds at least one view, and again after onDestroy.
     */
    private List<View> registeredViews;
    /**
     * A type of 1 makes displayIcon hide a missing icon even when hideWhenEmpty is false.
     */
    private int type = 0;
    /**
     * Set by displayAdChoicesIcon; collectViews skips this container, so taps on the ad-choices
     * icon are not treated as ad clicks.
     */
    private ViewGroup adChoicesContainer;
    private SyretorAdView.OnAdViewClickListener adViewClickListener;
    private boolean hideWhenEmpty = true;
    /**
     * Shared by every registered view and by onClick(). It reads the click URL at tap time, so a
     * URL set after registration is still used.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String clickUrl = getAdClickUrl();
            trace("getAdClickUrl: %s", clickUrl == null ? "clickUrl==null" : clickUrl);
            clickAd(clickUrl);
        }
    };
    /**
     * Supplies the Context for store lookups and for opening URLs; onDestroy destroys and clears
     * it.
     */
    private AbstractAdLoader adLoader;
    private OnAdClickListener onAdClickListener;

    /**
     * Both report flags start as pending, so the first onShow and the first clickAd each report.
     */
    protected Ad(AbstractAdLoader adLoader, boolean trackEvents) {
        this.adLoader = adLoader;
        this.trackEvents = trackEvents;
        this.impressionSent = new AtomicBoolean(true);
        this.clickSent = new AtomicBoolean(true);
    }

    private String getAdChoicesClickUrl() {
        return adChoicesClickUrl;
    }

    /**
     * Passing a null listener removes click handling from each registered view; the list itself is
     * kept.
     */
    protected void clearViewClickListeners() {
        if (registeredViews != null) {
            setClickListeners(registeredViews, null);
        }
    }

    /**
     * Walks the tree depth-first, adding a view before its children and matching the ad-choices
     * container by identity, so the container and all its descendants are left out. Example: a
     * root layout holding a TextView and the container yields [root, TextView].
     */
    protected void collectViews(View v, List<View> views) {
        if (adChoicesContainer == v) {
            return;
        }
        views.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) v;
            for (int i = 0, size = viewGroup.getChildCount(); i < size; i++) {
                collectViews(viewGroup.getChildAt(i), views);
            }
        }
    }

    /**
     * A null or empty list is a no-op.
     */
    private void setClickListeners(List<View> views, View.OnClickListener onClickListener) {
        if (views == null || views.isEmpty()) {
            return;
        }
        for (View v : views) {
            v.setOnClickListener(onClickListener);
        }
    }

    /**
     * Returns early on an empty list. Otherwise one new thread sends a GET to each
     * clicked-callback URL in insertion order; a failure is logged and the loop moves on to the
     * next URL.
     */
    public void adClickedCallback() {
        final List<String> clickedCallbackUrls = getAdClickedCallbackUrls();

        if (clickedCallbackUrls.isEmpty()) {
            trace("ad clicked callback url list is empty(title: %s)", getTitle());
            return;
        }

        new Thread() {
            @Override
            public void run() {

                // The User-Agent header is added only when the loader config has a non-empty
                // agent; otherwise a null header map is passed.
                String userAgent = SyretorAdLoader.getAdLoaderConfig().getUserAgent();

                HashMap<String, String> headerMap = null;
                if (!TextUtils.isEmpty(userAgent)) {
                    headerMap = new HashMap<>();
                    headerMap.put("User-Agent", userAgent);
                }

                for (String callbackUrl : clickedCallbackUrls) {
                    trace("ad clicked callback(title: %s) url: %s", Ad.this.getTitle(), callbackUrl);
                    try {
                        AdHttpClient.get(callbackUrl, headerMap);
                    } catch (Exception e) {
                        trace("%s: %s", e.getClass().getSimpleName(), AdUtils.getStackTraceString(e));
                    }
                }
            }
        }.start();
    }

    /**
     * 请求广告展示回调地址
     */
    public void adShownCallback() {
        // Same flow as adClickedCallback, but for the shown-callback URLs: an empty list only
        // logs, otherwise one background thread fetches each URL in order and logs any failure.
        final List<String> shownCallbackUrls = getAdShownCallbackUrls();

        if (shownCallbackUrls.isEmpty()) {
            trace("ad shown callback url list is empty(title: %s)", getTitle());
            return;
        }

        new Thread() {
            @Override
            public void run() {

                String userAgent = SyretorAdLoader.getAdLoaderConfig().getUserAgent();

                HashMap<String, String> headerMap = null;
                if (!TextUtils.isEmpty(userAgent)) {
                    headerMap = new HashMap<>();
                    headerMap.put("User-Agent", userAgent);
                }

                for (String callbackUrl : shownCallbackUrls) {
                    trace("ad shown callback(title: %s) url: %s", Ad.this.getTitle(), callbackUrl);
                    try {
                        AdHttpClient.get(callbackUrl, headerMap);
                    } catch (Exception e) {
                        trace("%s: %s", e.getClass().getSimpleName(), AdUtils.getStackTraceString(e));
                    }
                }
            }
        }.start();
    }

    /**
     * Null or empty URLs are dropped; the same URL added twice is fetched twice.
     */
    public void addAdClickedCallbackUrl(String callbackUrl) {
        if (!TextUtils.isEmpty(callbackUrl)) {
            adClickedCallbackUrls.add(callbackUrl);
        }
    }

    public void addAdShownCallbackUrl(String callbackUrl) {
        if (!TextUtils.isEmpty(callbackUrl)) {
            adShownCallbackUrls.add(callbackUrl);
        }
    }

    /**
     * Handles any logic required when an ad is clicked
     */
    public void clickAd(String str) {
        // Order matters: one-time reporting first, then the view listener, navigation, and finally
        // the ad click listener. The log line shows the stored click URL, not the argument.
        trace("ad clicked(title: %s, url: %s)", getTitle(), this.getAdClickUrl());

        // Only the first click reports to the dispatcher, the config store and the callback URLs;
        // later clicks still navigate and notify listeners.
        if (clickSent.getAndSet(false)) {
            AdTrackerDispatcher.getInstance().onAdClicked(adSourceId, adSourceName);
            if (trackEvents) {
                AdConfigStore.getInstance(adLoader.getContext()).recordClick(adSourceId, adSourceName);
            }
            this.adClickedCallback();
        }

        // ad点击状态监听
        if (adViewClickListener != null) {
            adViewClickListener.onAdClickCallBack();
        }

        // An empty URL skips navigation, but both listeners are still called.
        if (!TextUtils.isEmpty(str)) {
            openAdClickUrl(adLoader.getContext(), str);
        }

        final OnAdClickListener onAommClickListener = this.onAdClickListener;
        if (onAommClickListener != null) {
            onAommClickListener.onClicked(this);
        }
    }

    /**
     * Records and clears the container before any check, so it is emptied even when false is
     * returned. False when no local path is set or the bitmap fails to load; in the latter case an
     * empty ImageView stays in the container.
     */
    public boolean displayAdChoicesIcon(Context context, FrameLayout frameLayout) {
        adChoicesContainer = frameLayout;
        frameLayout.removeAllViews();

        if (TextUtils.isEmpty(adChoicesPath)) {
            return false;
        }

        ImageView imageView = new ImageView(context);
        frameLayout.addView(imageView);

        Bitmap bitmap = AdUtils.loadBitmap(adChoicesPath);
        imageView.setImageBitmap(bitmap);

        if (bitmap == null) {
            return false;
        }

        //添加图片点击事件
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URL is read at tap time, and an empty one does nothing.
                String clickUrl = getAdChoicesClickUrl();
                trace("ad choices icon clicked(title: %s), url: %s", getTitle(), clickUrl);
                if (!TextUtils.isEmpty(clickUrl)) {
                    AdUtils.openUrl(adLoader.getContext(), clickUrl);
                }
            }
        });
        return true;
    }

    public boolean displayIcon(ImageView imageView) {
        return displayIcon(imageView, 0f);
    }

    /**
     * Loads the default icon ImageView with the icon image
     *
     * @param cornerRadius display the icon image with rounded corner
     */
    public boolean displayIcon(ImageView imageView, float cornerRadius) {
        // Decodes the file at iconPath on every call; a null or unreadable path gives a null
        // bitmap.
        Bitmap bitmap = AdUtils.loadBitmap(iconPath);
        if (bitmap == null) {
            imageView.setImageBitmap(null);
            // ads of type 1 always hide a missing icon
            if (isHideWhenEmpty() || getType() == 1) {
                imageView.setVisibility(View.GONE);
            }
            return false;
        }

        // A radius of 0 or less shows the bitmap unchanged; a positive radius shows a rounded
        // copy.
        if (cornerRadius > 0) {
            imageView.setImageBitmap(AdUtils.roundBitmap(bitmap, cornerRadius));
        } else {
            imageView.setImageBitmap(bitmap);
        }
        imageView.setVisibility(View.VISIBLE);
        return true;
    }

    /**
     * Only an empty path counts as missing: with any path set, the view is made visible and true
     * is returned without checking the decoded bitmap.
     */
    public boolean displayImage(ImageView imageView) {
        final String imgPath = this.imgPath;
        if (TextUtils.isEmpty(imgPath)) {
            imageView.setImageBitmap(null);
            if (isHideWhenEmpty()) {
                imageView.setVisibility(View.GONE);
            }
            return false;
        }
        Bitmap bitmap = AdUtils.loadBitmap(imgPath);
        imageView.setImageBitmap(bitmap);
        imageView.setVisibility(View.VISIBLE);
        return true;
    }

    public String getAdChoicesTxt() {
        return adChoicesTxt;
    }

    public String getAdChoicesUrl() {
        return adChoicesUrl;
    }

    /**
     * This method allows the publisher to specify a URL of the click action
     *
     * @return A string representing the URL for the ad's Landing Page
     */
    public String getAdClickUrl() {
        return adClickUrl;
    }

    public String getAdHtml() {
        return adHtml;
    }

    public List<String> getAdShownCallbackUrls() {
        return adShownCallbackUrls;
    }

    public String getCallToAction() {
        // Null or empty text falls back to "GO".
        return TextUtils.isEmpty(callToAction) ? "GO" : callToAction;
    }

    public String getDescription() {
        return description;
    }

    public String getIconPath() {
        return iconPath;
    }

    /**
     * This method allows the publisher to specify a URL of the icon image.
     *
     * @return A String for the UL of the ad's icon
     */
    public String getIconUrl() {
        return iconUrl;
    }

    /**
     * Get main image bitmap
     *
     * @return bitmap
     */
    public Bitmap getImgBitmap() {
        // Decodes from disk on each call; returns null when no path is set.
        if (!TextUtils.isEmpty(imgPath)) {
            return AdUtils.loadBitmap(imgPath);
        }
        return null;
    }

    /**
     * Get main image local path
     *
     * @return image path
     */
    public String getImgPath() {
        return imgPath;
    }

    /**
     * This method allows the publisher to specify a String url to the main image.
     *
     * @return A String representing the UL of the ad's main image
     */
    public String getImgUrl() {
        return imgUrl;
    }

    /**
     * This method allows the publisher to specify a short title String for the ad.
     *
     * @return A string of the title
     */
    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    private List<String> getAdClickedCallbackUrls() {
        return adClickedCallbackUrls;
    }

    /**
     * 广告的hash值 (标题#描述)
     *
     * @return ad hash
     */
    public String getUniqueKey() {
        // String concatenation turns a null into "null", so the title "Sale" with a null
        // description hashes "Sale#null". Two ads with equal title and description share a key.
        return HashUtils.md5(getTitle() + "#" + getDescription());
    }

    /**
     * call the Internal ad OnClickListener
     */
    public void onClick() {
        // Passes a null view; the internal listener never reads it.
        clickListener.onClick(null);
    }

    /**
     * Detaches view listeners before clearing the list, and deletes each downloaded file before
     * nulling its path, so the display methods afterwards treat the images as missing.
     */
    public void onDestroy() {
        trace("onDestroy---%s", getTitle());
        if (adLoader != null) {
            adLoader.destroy();
            adLoader = null;
        }

        onAdClickListener = null;

        if (adChoicesContainer != null) {
            adChoicesContainer.removeAllViews();
            adChoicesContainer = null;
        }

        if (registeredViews != null) {
            clearViewClickListeners();
            registeredViews.clear();
            registeredViews = null;
        }

        if (!TextUtils.isEmpty(iconPath)) {
            FileUtils.delete(iconPath);
            iconPath = null;
        }

        if (!TextUtils.isEmpty(imgPath)) {
            FileUtils.delete(imgPath);
            imgPath = null;
        }

        if (!TextUtils.isEmpty(adChoicesPath)) {
            FileUtils.delete(adChoicesPath);
            adChoicesPath = null;
        }
    }

    /**
     * The first call increments the source's load count, records the impression, optionally counts
     * it in the config store, fires the shown callbacks and notifies the dispatcher; later calls
     * do nothing.
     */
    public void onShow() {
        // 广告展示上报
        if (impressionSent.getAndSet(false)) {
            AdIdStore.getInstance().increasePositionLoadCount(adSourceId);
            AdIdStore.getInstance().recordImpression(adSourceId, adSourceName);
            if (trackEvents) {
                AdConfigStore.getInstance(adLoader.getContext()).recordImpression(adSourceId, adSourceName);
            }
            this.adShownCallback();
            AdTrackerDispatcher.getInstance().onAdImpression(adSourceId, adSourceName);
        }
    }


    /**
     * Registers the internal click listener on the given view and its whole view tree.
     * The ad choices container is skipped while traversing.
     *
     * @param view the custom view using
     */
    public void registerView(View view) {
        // Passing a null list makes registerView use the whole view tree.
        registerView(view, null);
    }

    /**
     * Set the ad choice ico click link interface
     *
     * @param adChoicesClickUrl Ad click link
     */
    public void setAdChoicesClickUrl(String adChoicesClickUrl) {
        this.adChoicesClickUrl = adChoicesClickUrl;
    }

    /**
     * Set ad choices bitmap path
     *
     * @param adChoicesPath local ad choices path
     */
    public void setAdChoicesPath(String adChoicesPath) {
        this.adChoicesPath = adChoicesPath;
    }

    public void setAdChoicesTxt(String adChoicesTxt) {
        this.adChoicesTxt = adChoicesTxt;
    }

    /**
     * @param adChoicesUrl ad choice picture url
     */
    public void setAdChoicesUrl(String adChoicesUrl) {
        this.adChoicesUrl = adChoicesUrl;
    }

    public void setAdClickUrl(String url) {
        adClickUrl = url;
    }

    public void setAdViewClickListener(SyretorAdView.OnAdViewClickListener adViewClickListener) {
        this.adViewClickListener = adViewClickListener;
    }

    /**
     * set HTML content of the ad
     *
     * @param adHtml HTML content
     */
    public void setAdHtml(String adHtml) {
        this.adHtml = adHtml;
    }

    /**
     * The id and name key every impression and click report, and the name prefixes every trace
     * line.
     */
    public void setAdSourceInfo(String id, String name) {
        adSourceId = id;
        adSourceName = name;
    }

    /**
     * Sets the call to action text used by the ad
     *
     * @param callToAction A String representing the call to action
     */
    public void setCallToAction(String callToAction) {
        this.callToAction = callToAction;
    }

    public void setDescription(String str) {
        description = str;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public void setIconUrl(String url) {
        iconUrl = url;
    }

    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
    }

    public void setImgUrl(String url) {
        imgUrl = url;
    }

    public void setOnAdClickListener(OnAdClickListener onAdClickListener) {
        this.onAdClickListener = onAdClickListener;
    }

    public void setTitle(String str) {

        title = str;

    }

    public void setType(int type) {

        this.type = type;

    }

    /**
     * Print debug information
     *
     * @param msg  String of debug information
     * @param args Object arguments in debug information
     */
    public void trace(String msg, Object... args) {
        // Prefixes the source name, so name "fb" with msg "load %s" becomes "fb: load %s" before
        // AdUtils.log applies args. A null name prints as "null".
        final StringBuilder stringBuilder = new StringBuilder(128)
                .append(adSourceName).append(": ")
                .append(msg);
        AdUtils.log(stringBuilder.toString(), args);
    }

    /**
     * Prefers the intent built by createClickIntent; falls back to AdUtils.openUrl when none is
     * built or when startActivity throws.
     */
    private void openAdClickUrl(Context context, String clickUrl) {
        Intent intent = AdUtils.createClickIntent(context, clickUrl);
        if (intent == null) {
            AdUtils.openUrl(context, clickUrl);
            trace("handleAdClickEvent: %s", clickUrl);
        } else {
            try {
                context.startActivity(intent);
            } catch (Exception e) {
                AdUtils.openUrl(context, clickUrl);
                trace("Exception------>handleAdClickEvent: %s", clickUrl);
            }
        }
    }

    /**
     * Registers the internal click listener on the given click views.
     * When no click views are given, the whole view tree of the view is used instead,
     * skipping the ad choices container.
     *
     * @param view     the custom view using
     * @param viewList are registered click views
     */
    public void registerView(View view, final List<View> viewList) {
        // A non-empty list is used as given. Otherwise the tree under view is collected, into the
        // caller's list itself when an empty one is passed. Each successful call replaces
        // registeredViews, so clearViewClickListeners then detaches only the latest set.
        List<View> clickViewList = viewList == null ? new ArrayList<View>() : viewList;
        if (clickViewList.isEmpty() && view != null) {
            collectViews(view, clickViewList);
        }

        if (!clickViewList.isEmpty()) {
            registeredViews = new ArrayList<>();
            registeredViews.addAll(clickViewList);
            setClickListeners(clickViewList, clickListener);
        }
    }

    /**
     * Package-private; affects displayIcon and displayImage when no image is available.
     */
    void setHideWhenEmpty(boolean hideWhenEmpty) {
        this.hideWhenEmpty = hideWhenEmpty;
    }

    protected boolean isHideWhenEmpty() {
        return hideWhenEmpty;
    }

    /**
     * Called last in clickAd, after reporting and navigation.
     */
    public interface OnAdClickListener {
        void onClicked(Ad ad);
    }
}
