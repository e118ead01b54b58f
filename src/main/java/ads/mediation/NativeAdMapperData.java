/*
 * Mutable holder for the assets of one native ad: text fields, images, icon, views, rating,
 * extras, video controller and the underlying ad object. Setters fill it and getters read it back.
 * The click, impression and view-tracking hooks are empty here, and getScale and
 * getMinimumAspectRatio return 0, so a subclass has to override them to supply that behavior. The
 * two override flags are only stored and reported; nothing in this class reads them to decide
 * whether handleClick or recordImpression runs.
 */
package ads.mediation;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.Map;

public abstract class NativeAdMapperData {
    private View adChoicesContent;
    private String advertiser;
    private String body;
    private String callToAction;
    private Bundle extras = new Bundle();
    private String headline;
    private com.google.android.gms.ads.formats.a_2.b_2 icon;
    /**
     * Declared as a raw List; setImages accepts only a list of b_2, and getImages returns it under
     * that element type.
     */
    private List images;
    /**
     * Stays at 0.0f until setMediaContentAspectRatio is called.
     */
    private float mediaContentAspectRatio;
    private View mediaView;
    private Object nativeAd;
    private boolean overrideClickHandling;
    private boolean overrideImpressionRecording;
    private String price;
    /**
     * This is a boxed Double, so unlike the primitive fields it reads as null until setStarRating
     * runs.
     */
    private Double starRating;
    private String store;
    private boolean hasVideoContent;
    private com.google.android.gms.ads.y_2 videoController;

    @NonNull
    public final com.google.android.gms.ads.formats.a_2.b_2 getIcon() {
        return icon;
    }

    public final void setIcon(@NonNull com.google.android.gms.ads.formats.a_2.b_2 icon) {
        this.icon = icon;
    }

    public boolean hasVideoContent() {
        return hasVideoContent;
    }

    public void setHasVideoContent(boolean hasVideoContent) {
        this.hasVideoContent = hasVideoContent;
    }

    @NonNull
    public View getAdChoicesContent() {
        return adChoicesContent;
    }

    public void setAdChoicesContent(@NonNull View adChoicesContent) {
        this.adChoicesContent = adChoicesContent;
    }

    @NonNull
    public final List<com.google.android.gms.ads.formats.a_2.b_2> getImages() {
        return images;
    }

    public final void setImages(@NonNull List<com.google.android.gms.ads.formats.a_2.b_2> images) {
        // The list is kept by reference, not copied, so later changes to the caller's list show up
        // here.
        this.images = images;
    }

    @NonNull
    public final String getHeadline() {
        return headline;
    }

    public final void setHeadline(@NonNull String headline) {
        this.headline = headline;
    }

    @NonNull
    public final String getBody() {
        return body;
    }

    public final void setBody(@NonNull String body) {
        this.body = body;
    }

    @NonNull
    public final String getCallToAction() {
        return callToAction;
    }

    public final void setCallToAction(@NonNull String callToAction) {
        this.callToAction = callToAction;
    }

    @NonNull
    public final String getAdvertiser() {
        return advertiser;
    }

    public final void setAdvertiser(@NonNull String advertiser) {
        this.advertiser = advertiser;
    }

    @NonNull
    public final Bundle getExtras() {
        return extras;
    }

    public final void setExtras(@NonNull Bundle extras) {
        // Replaces the default empty Bundle with the given reference, so later edits to that
        // Bundle are visible here.
        this.extras = extras;
    }

    @NonNull
    public final View getMediaView() {
        return mediaView;
    }

    public void setMediaView(@NonNull View mediaView) {
        this.mediaView = mediaView;
    }

    public float getMediaContentAspectRatio() {
        return mediaContentAspectRatio;
    }

    public void setMediaContentAspectRatio(float mediaContentAspectRatio) {
        this.mediaContentAspectRatio = mediaContentAspectRatio;
    }

    public final void setPrice(@NonNull String price) {
        this.price = price;
    }

    @NonNull
    public final String getPrice() {
        return price;
    }

    public final void setStarRating(@NonNull Double starRating) {
        this.starRating = starRating;
    }

    @NonNull
    public final Double getStarRating() {
        return starRating;
    }

    public final void setStore(@NonNull String store) {
        this.store = store;
    }

    @NonNull
    public final String getStore() {
        return store;
    }

    public final void setOverrideImpressionRecording(boolean overrideImpressionRecording) {
        this.overrideImpressionRecording = overrideImpressionRecording;
    }

    public final boolean getOverrideImpressionRecording() {
        return overrideImpressionRecording;
    }

    /**
     * Does nothing unless a subclass overrides it.
     */
    public void recordImpression() {}

    public final void setOverrideClickHandling(boolean overrideClickHandling) {
        this.overrideClickHandling = overrideClickHandling;
    }

    public final boolean getOverrideClickHandling() {
        return overrideClickHandling;
    }

    /**
     * Default ignores the view; a subclass must override to react.
     */
    public void handleClick(@NonNull View view) {}

    /**
     * Default ignores the view and both asset maps; a subclass must override to use them.
     */
    public void trackView(
            @NonNull View view,
            @NonNull Map<String, View> clickableAssetViews,
            @NonNull Map<String, View> nonClickableAssetViews) {}

    /**
     * Also empty by default and ignores the view.
     */
    public void untrackView(@NonNull View view) {}

    public final void setVideoController(@NonNull com.google.android.gms.ads.y_2 videoController) {
        this.videoController = videoController;
    }

    @NonNull
    public final com.google.android.gms.ads.y_2 getVideoController() {
        return videoController;
    }

    /**
     * Fixed 0.0f unless overridden; no field backs this value.
     */
    public float getScale() {
        return 0.0f;
    }

    /**
     * Also a fixed 0.0f default with no backing field.
     */
    public float getMinimumAspectRatio() {
        return 0.0f;
    }

    /**
     * Accepts any object, and getNativeAd returns it as Object, so a caller must know the concrete
     * type to cast it.
     */
    public final void setNativeAd(@NonNull Object nativeAd) {
        this.nativeAd = nativeAd;
    }

    @NonNull
    public final Object getNativeAd() {
        return nativeAd;
    }
}
