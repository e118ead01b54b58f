/*
 * Hosts a native ad layout and binds one Ad to it; setAd must come first. setAd rearranges the
 * inflated children: it wraps them in a UnifiedNativeAdView for AdMob ads or a
 * SmaatoRelativeLayout for Smaato ads, and unwraps leftover Google template or Adt wrappers for
 * other ads. The display methods then look up child views by id, fill them from the ad, keep them
 * in fields and, for AdMob, register them with the unified view. registerView hands the kept views
 * to the ad, so it must follow the display calls, and onShow forwards the impression.
 */
package com.syretor.android.ad;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.IdRes;

import com.syretor.android.ad.loader.admob.AdMobAd;
import com.syretor.android.ad.loader.adt.AdtFrameLayout;
import com.syretor.android.ad.loader.api.inneractive.InnerActiveAd;
import com.syretor.android.ad.loader.api.snmi.SnmiAd;
import com.syretor.android.ad.loader.facebook.FacebookAd;
import com.syretor.android.ad.loader.smaato.SmaatoAd;
import com.syretor.android.ad.loader.smaato.SmaatoRelativeLayout;
import com.facebook.ads.MediaView;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.util.ArrayList;
import java.util.List;

/**
 * Container view that binds a native ad's assets to its child views.
 */
public class SyretorAdView extends FrameLayout {
    /**
     * The bound ad; most methods dereference it, so setAd must be called first.
     */
    private Ad ad;
    /**
     * Non-null only while an AdMob ad is bound; set by createAdMobContainer and cleared whenever
     * setAd receives a different ad.
     */
    private UnifiedNativeAdView unifiedAdView;
    /**
     * View references captured by the display methods and reused by registerView; a field stays
     * null, or keeps an earlier view, if its display method is not called.
     */
    private TextView titleView;
    private TextView subtitleView;
    private TextView descriptionView;
    private TextView badgeView;
    private TextView callToActionView;
    private ImageView imageView;
    private ImageView iconView;
    private MediaView iconMediaView;
    private MediaView imageMediaView;
    private WebView webView;
    /**
     * Width in pixels for ad images; 0 or less means the view's current width is used.
     */
    private int imageWidth;
    private AdtFrameLayout adtLayout;
    /**
     * Set by createSmaatoContainer, either to the existing first child or to a newly added layout.
     */
    private SmaatoRelativeLayout smaatoLayout;

    public SyretorAdView(Context context) {
        super(context);
    }

    public SyretorAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SyretorAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * An empty title or a type 1 ad leaves the view as it is, unless hide-when-empty is on, in
     * which case the view is set to GONE. Otherwise the text is shown and, for AdMob, the view is
     * registered as the headline.
     */
    public void displayTitle(@IdRes int resId) {
        titleView = (TextView) findViewById(resId);
        if (TextUtils.isEmpty(ad.getTitle()) || isLoadWebView()) {
            if (ad.isHideWhenEmpty()) {
                titleView.setVisibility(View.GONE);
            }
        } else {
            titleView.setText(ad.getTitle());
            titleView.setVisibility(View.VISIBLE);
            if (unifiedAdView != null) {
                unifiedAdView.setHeadlineView(titleView);
            }
        }
    }

    /**
     * Follows the same rules as displayTitle and registers the view as the AdMob body.
     */
    public void displayDescription(@IdRes int resId) {
        descriptionView = (TextView) findViewById(resId);
        if (TextUtils.isEmpty(ad.getDescription()) || isLoadWebView()) {
            if (ad.isHideWhenEmpty()) {
                descriptionView.setVisibility(View.GONE);
            }
        } else {
            descriptionView.setText(ad.getDescription());
            descriptionView.setVisibility(View.VISIBLE);
            if (unifiedAdView != null) {
                unifiedAdView.setBodyView(descriptionView);
            }
        }
    }

    /**
     * Follows the same rules as displayTitle and registers the view as the AdMob call-to-action.
     */
    public void displayCallToAction(@IdRes int resId) {
        callToActionView = (TextView) findViewById(resId);
        if (TextUtils.isEmpty(ad.getCallToAction()) || isLoadWebView()) {
            if (ad.isHideWhenEmpty()) {
                callToActionView.setVisibility(View.GONE);
            }
        } else {
            callToActionView.setText(ad.getCallToAction());
            callToActionView.setVisibility(View.VISIBLE);
            if (unifiedAdView != null) {
                unifiedAdView.setCallToActionView(callToActionView);
            }
        }
    }

    public void displayAdChoicesIcon(@IdRes int resId) {
        FrameLayout adChoicesFrame = (FrameLayout) findViewById(resId);
        // The ad fills the given frame with its choices icon.
        ad.displayAdChoicesIcon(getContext(), adChoicesFrame);
    }

    @SuppressLint("ResourceType")
    public void displayIcon(@IdRes int resId, @IdRes int webOrMediaViewResId) {
        iconView = (ImageView) findViewById(resId);
        // An id of 0 or less means there is no media view; otherwise the view at that id is cast
        // to MediaView.
        iconMediaView = (webOrMediaViewResId > 0 ? (MediaView) findViewById(webOrMediaViewResId) : null);

        // A Facebook icon goes into the media view when one is given, and that view is passed to
        // the ad in registerView; otherwise it falls back to the ImageView.
        if (ad instanceof FacebookAd) {
            // facebook 使用 mediaView 展示
            if (iconMediaView == null) {
                iconView.setVisibility(View.VISIBLE);
                ad.displayIcon(iconView);
            } else {
                iconMediaView.setVisibility(View.VISIBLE);
                iconView.setVisibility(View.GONE);
            }
        } else {
            if (iconMediaView != null) {
                iconMediaView.setVisibility(GONE);
            }

            // The ImageView is registered with the AdMob container only when the ad reports that
            // it drew an icon.
            if (ad.displayIcon(iconView)) {
                if (unifiedAdView != null) {
                    unifiedAdView.setIconView(iconView);
                }
            }
        }
    }

    @SuppressLint("ResourceType")
    public void displayImage(@IdRes int resId, @IdRes int mediaOrAdmobViewResId,
                             @IdRes int webViewResId) {
        imageView = (ImageView) findViewById(resId);
        // An id of 0 or less turns off the media view or the web view for this call.
        imageMediaView = (mediaOrAdmobViewResId > 0) ? (MediaView) findViewById(mediaOrAdmobViewResId) : null;
        webView = (webViewResId > 0) ? (WebView) findViewById(webViewResId) : null;

        // Facebook ads use the media view, and InnerActive and Snmi ads use the web view, whenever
        // that view is given. Otherwise, and for every other ad type, the ImageView is used, and
        // any ImageView or media view is sized before display. Other ad types also hide both
        // alternative views.
        if (ad instanceof FacebookAd) {
            if (imageMediaView == null) {
                applyImageSize(imageView);
                ad.displayImage(imageView);
                imageView.setVisibility(View.VISIBLE);
            } else {
                applyImageSize(imageMediaView);
                imageMediaView.setVisibility(View.VISIBLE);
                imageView.setVisibility(GONE);
            }
        } else if (ad instanceof InnerActiveAd) {
            if (webView == null) {
                applyImageSize(imageView);
                ad.displayImage(imageView);
                imageView.setVisibility(View.VISIBLE);
            } else {
                // display in webView
                ((InnerActiveAd)ad).displayImage(webView);
                imageView.setVisibility(GONE);
            }
        } else if (ad instanceof SnmiAd) {
            if (webView == null) {
                applyImageSize(imageView);
                ad.displayImage(imageView);
                imageView.setVisibility(View.VISIBLE);
            } else {
                // display in webView
                ((SnmiAd)ad).displayImage(webView);
                imageView.setVisibility(GONE);
            }
        } else {
            // Sizing runs before drawing, so the image is laid out at the computed width and
            // height.
            applyImageSize(imageView);
            ad.displayImage(imageView);
            imageView.setVisibility(View.VISIBLE);
            if (imageMediaView != null) {
                imageMediaView.setVisibility(GONE);
            }
            if (webView != null) {
                webView.setVisibility(GONE);
            }

            if (unifiedAdView != null) {
                unifiedAdView.setImageView(imageView);
            }
        }
    }

    public Ad getAd() {
        return ad;
    }

    /**
     * Ads of type 1 get no title, description or call-to-action text.
     */
    public boolean isLoadWebView() {
        return ad.getType() == 1;
    }

    public void onShow() {
        ad.onShow();
    }

    /**
     * AdMob ads get the first child, which setAd made the UnifiedNativeAdView, and InnerActive and
     * Snmi ads pass null. Facebook ads get this view, both media views, and the title, description
     * and call-to-action as clickable views. Smaato ads get every text and image view, and other
     * ads get this view.
     */
    public void registerView() {
        if (ad instanceof InnerActiveAd) {
            ad.registerView(null);
        } else if (ad instanceof SnmiAd) {
            ad.registerView(null);
        } else if (ad instanceof AdMobAd) {
            ad.registerView(getChildAt(0));
        } else if (ad instanceof FacebookAd) {
            List<View> clickableViews = new ArrayList<>();
            // 只有 titleView...才能点击
            clickableViews.add(titleView);
            clickableViews.add(descriptionView);
            clickableViews.add(callToActionView);
            ((FacebookAd) ad).registerView((ViewGroup) SyretorAdView.this, imageMediaView,
                    iconMediaView, clickableViews);
        } else if (ad instanceof SmaatoAd) {
            ((SmaatoAd) ad).registerView((ViewGroup) SyretorAdView.this, titleView,
                    descriptionView, callToActionView, imageView, iconView);
        } else {
            ad.registerView(SyretorAdView.this);
        }
    }

    public void setAd(Ad ad) {
        // Setting the same instance again returns early, so the layout is not wrapped a second
        // time.
        if (this.ad == ad) {
            return;
        }
        this.ad = ad;
        // Cleared so that an earlier AdMob container is not used for a non-AdMob ad;
        // createAdMobContainer sets it again.
        unifiedAdView = null;

        if (ad instanceof AdMobAd) {
            // A null container means the first child already is a UnifiedNativeAdView, so nothing
            // is moved.
            ViewGroup intactContainer = createAdMobContainer((AdMobAd) ad);
            if (intactContainer != null) {
                int childCount = getChildCount();
                if (childCount > 1) {
                    // The new container sits at index 0, so children 1 to count-1 are the original
                    // layout. Example: children [U, title, image] give a count of 3, so 2 views
                    // from index 1 move into U.
                    moveChildren(SyretorAdView.this, intactContainer, 1, childCount - 1);
                }
            }
        } else if (ad instanceof SmaatoAd) {
            smaatoLayout = null;
            ViewGroup intactContainer = createSmaatoContainer((SmaatoAd) ad);
            if (intactContainer != null) {
                int childCount = getChildCount();
                if (childCount > 1) {
                    moveChildren(SyretorAdView.this, intactContainer, 1, childCount - 1);
                }
            }
        } else {
            // For other ads, a Google template or Adt wrapper left as the first child is
            // unwrapped: its children move to the end of this view and the wrapper is removed.
            View firstChildView = getChildAt(0);

            // 以防万一, 防止配置错用了 google 模板, 删除它的最外层布局
            if (firstChildView instanceof NativeAppInstallAdView
                    || firstChildView instanceof NativeContentAdView
                    || firstChildView instanceof AdtFrameLayout) {
                ViewGroup adView = (ViewGroup) firstChildView;
                moveChildren(adView, SyretorAdView.this, 0, adView.getChildCount());
                removeView(adView);
            }
        }
    }

    /**
     * Does nothing when no ad is bound yet.
     */
    public void setAdViewClickListener(OnAdViewClickListener listener) {
        if (ad != null) {
            ad.setAdViewClickListener(listener);
        }
    }

    /**
     * @param hideable whether views of empty ad assets are hidden.
     */
    public void setHarshMode(boolean hideable) {
        // Must be called after setAd and before the display methods for it to affect their hiding.
        ad.setHideWhenEmpty(hideable);
    }

    public void setImageWidth(int width) {
        // Only affects later displayImage calls.
        imageWidth = width;
    }

    /**
     * Reuses an existing UnifiedNativeAdView and returns null. Otherwise it first unwraps an older
     * Google template, then adds a new full-size container at index 0 and returns it for setAd to
     * fill.
     */
    private ViewGroup createAdMobContainer(AdMobAd ad) {
        View firstChildView = getChildAt(0);

        if (firstChildView instanceof UnifiedNativeAdView) {
            unifiedAdView = (UnifiedNativeAdView) firstChildView;
            return null;
        } else {
            unifiedAdView = new UnifiedNativeAdView(getContext());
        }

        // 以防万一, 防止配置错用了 google 模板, 删除它的最外层布局
        if (firstChildView instanceof NativeAppInstallAdView
                || firstChildView instanceof NativeContentAdView) {
            ViewGroup adView = (ViewGroup) firstChildView;
            moveChildren(adView, SyretorAdView.this, 0, adView.getChildCount());
            removeView(adView);
        }

        addView(unifiedAdView, 0, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        return unifiedAdView;
    }

    /**
     * Follows the same pattern as createAdMobContainer but for Smaato, without unwrapping a
     * template.
     */
    private ViewGroup createSmaatoContainer(SmaatoAd ad) {
        View firstChildView = getChildAt(0);

        if (firstChildView instanceof SmaatoRelativeLayout) {
            smaatoLayout = (SmaatoRelativeLayout) firstChildView;
            return null;
        }

        smaatoLayout = new SmaatoRelativeLayout(getContext());

        addView(smaatoLayout, 0, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        return smaatoLayout;
    }

    /**
     * The last argument is used as a count, so children start to start+count-1 are moved. They are
     * removed from the highest index down, keeping lower indices valid, then added in reverse
     * collection order, which restores their original order. Example: start 1 and count 2 over [U,
     * a, b] remove b, then a, and add a, then b. Each view is detached before addView because a
     * view that still has a parent cannot be added elsewhere.
     */
    private void moveChildren(ViewGroup from, ViewGroup to, int fromStartIndex, int fromEndIndex) {
        List<View> intactChildren = new ArrayList<>();
        for (int i = fromEndIndex + fromStartIndex - 1; i >= fromStartIndex; i--) {
            intactChildren.add(from.getChildAt(i));
            from.removeViewAt(i);
        }

        for (int i = intactChildren.size() - 1; i >= 0; i--) {
            to.addView(intactChildren.get(i));
        }
    }

    /**
     * Uses imageWidth if set, else the current width. With a positive width the height becomes
     * width/1.91, truncated, so 382 gives 200. Nothing changes if the view has no layout params.
     */
    private <T extends View> T applyImageSize(T imageView) {
        int width = imageWidth > 0 ? imageWidth : imageView.getWidth();
        if (width > 0) {
            ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.width = width;
                layoutParams.height = (int) (width / 1.91f);
                imageView.requestLayout();
            }
        } else {
            // Before the view is measured its width is 0, so sizing is retried on the next layout
            // pass. The listener removes itself first so it runs once, and it registers again if
            // the width is still 0.
            imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    applyImageSize(imageView);
                    requestLayout();
                }
            });
        }

        return imageView;
    }

    /**
     * Passed to the bound ad by setAdViewClickListener.
     */
    public interface OnAdViewClickListener {
        void onAdClickCallBack();
    }
}
