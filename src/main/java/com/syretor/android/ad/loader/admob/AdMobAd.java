/*
 * Wraps a loaded AdMob unified native ad so the shared Ad interface can fill views and text from
 * it. Each display method reads the held ad, sets the target view and returns whether content was
 * shown. With no content it clears the view, and hides it when hideWhenEmpty was set in the
 * constructor. registerView attaches the native ad to a UnifiedNativeAdView and strips click
 * listeners outside the allowed views. onDestroy releases the ad and nulls it, after which every
 * accessor takes its empty path.
 */
package com.syretor.android.ad.loader.admob;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.syretor.android.ad.Ad;
import com.syretor.android.ad.util.AdUtils;
import com.syretor.android.ad.loader.AbstractAdLoader;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.util.List;

public class AdMobAd extends Ad {
    /**
     * Null after onDestroy, and each accessor checks for that.
     */
    private UnifiedNativeAd nativeAd;

    AdMobAd(AbstractAdLoader loader, UnifiedNativeAd nativeAd, boolean hideWhenEmpty) {
        super(loader, hideWhenEmpty);
        this.nativeAd = nativeAd;
    }

    @Override
    public boolean displayAdChoicesIcon(Context context, FrameLayout parent) {
        // Clears the container and reports false, so no AdChoices icon is ever placed here.
        parent.removeAllViews();
        return false;
    }

    @Override
    public boolean displayIcon(ImageView view) {
        // Prefers the ad's own icon, and falls back to the first image only when there is no icon.
        Bitmap bitmap = null;

        if (nativeAd != null) {
            if (null != nativeAd.getIcon()) {
                Drawable drawable = nativeAd.getIcon().getDrawable();
                bitmap = AdUtils.drawableToBitmap(drawable);
            } else if (nativeAd.getImages() != null && !nativeAd.getImages().isEmpty() && null != nativeAd.getImages().get(0)) {
                Drawable drawable = nativeAd.getImages().get(0).getDrawable();
                bitmap = AdUtils.drawableToBitmap(drawable);

                // crop the first image to a square to use it as an icon
                if (bitmap != null) {
                    // Passes the shorter side for both dimensions, so a 1200x627 image yields a
                    // 627x627 bitmap.
                    int minValue = Math.min(bitmap.getWidth(), bitmap.getHeight());
                    bitmap = AdUtils.resizeBitmap(bitmap, minValue, minValue);
                }
            }
        }

        if (bitmap == null) {
            view.setImageBitmap(null);
            if (isHideWhenEmpty()) {
                view.setVisibility(View.GONE);
            }
            return false;
        }

        view.setImageBitmap(bitmap);
        view.setVisibility(View.VISIBLE);
        return true;
    }

    @Override
    public boolean displayIcon(ImageView view, float radius) {
        // The radius is ignored, so this behaves exactly like displayIcon(view).
        return displayIcon(view);
    }

    @Override
    public boolean displayImage(ImageView view) {
        List<NativeAd.Image> imageList = null;

        if (nativeAd != null) {
            imageList = nativeAd.getImages();
        }

        if (imageList == null || imageList.isEmpty()) {
            view.setImageDrawable(null);
            if (isHideWhenEmpty()) {
                view.setVisibility(View.GONE);
            }
            return false;
        }

        view.setImageDrawable(imageList.get(0).getDrawable());
        view.setVisibility(View.VISIBLE);
        return true;
    }

    @Override
    public String getCallToAction() {
        CharSequence cta = null;
        if (nativeAd != null) {
            cta = nativeAd.getCallToAction();
        }
        // A null or empty call to action becomes "GO", so callers always get non-empty text.
        return TextUtils.isEmpty(cta) ? "GO" : cta.toString();
    }

    @Override
    public String getDescription() {
        CharSequence value = null;
        if (nativeAd != null) {
            value = nativeAd.getBody();
        }
        return value == null ? null : value.toString();
    }

    @Override
    public Bitmap getImgBitmap() {
        List<NativeAd.Image> images = null;

        if (nativeAd != null) {
            images = nativeAd.getImages();
        }

        if (images == null || images.isEmpty()) {
            return null;
        }

        // The cast requires the first image's drawable to be a BitmapDrawable.
        BitmapDrawable bd = (BitmapDrawable) images.get(0).getDrawable();
        return bd.getBitmap();
    }

    @Override
    public String getTitle() {
        CharSequence value = null;
        if (nativeAd != null) {
            value = nativeAd.getHeadline();
        }
        return value == null ? null : value.toString();
    }

    @Override
    public void onDestroy() {
        // Base cleanup runs first, then the native ad is destroyed once and dropped, so a repeated
        // call does nothing more.
        super.onDestroy();
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
    }

    @Override
    public void registerView(View adView, List<View> clickViews) {
        // Only a UnifiedNativeAdView gets the native ad attached; other view types skip this step.
        if (adView instanceof UnifiedNativeAdView) {
            ((UnifiedNativeAdView) adView).setNativeAd(nativeAd);
        }

        if (clickViews != null && !clickViews.isEmpty()) {
            // A non-empty click list requires adView to be a ViewGroup; its last child, with
            // everything under it, is left untouched by the listener sweep.
            ViewGroup adViewgroup = (ViewGroup) adView;
            View lastChild = adViewgroup.getChildAt(adViewgroup.getChildCount() - 1);

            clearClickListeners(adView, clickViews, lastChild);
        }
    }

    /**
     * Walks the tree depth-first from view, setting the click listener to null on every view not
     * in canClickViews, the root included; reaching lastChild stops descent into that branch.
     */
    private void clearClickListeners(View view, List<View> canClickViews, View lastChild) {
        if (view == lastChild) {
            return;
        }

        if (!canClickViews.contains(view)) {
            view.setOnClickListener(null);
        }

        if (view instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) view;
            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                clearClickListeners(child, canClickViews, lastChild);
            }
        }
    }

    @Override
    protected void clearViewClickListeners() {

    }
}
