/*
 * Holds the parsed content of one ad: typed text values, event trackers grouped by type, links,
 * assets, tracking URLs, a native ad and a mediation object. The convenience setters wrap a string
 * in an AdValue or EventTracker with a fixed type code, and each getter reads back under the same
 * code: 12 for body, 2 for call to action, 3 for rating. Values replace each other per type, but
 * events pile up, and the impression and click getters read only the first one added. Assets and
 * tracking URLs are created empty on first read.
 */
package ads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.ads.NativeAd;
import com.smaato.soma.internal.utilities.g_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import admodel.AdLink;
import admodel.AdValue;
import admodel.EventTracker;

public class AdContent {
    private List<AdLink> links = new ArrayList<>();
    /**
     * Each list keeps insertion order, so the first tracker added for a type is the one
     * getImpressionUrl and getClickUrl return.
     */
    private Map<Integer, List<EventTracker>> eventsByType = new HashMap<>();
    /**
     * Holds one value per type; putValue overwrites an earlier value of the same type.
     */
    private Map<Integer, AdValue> valuesByType = new HashMap<>();
    private NativeAd nativeAd;
    private List<AdEvent> assets;
    private com.smaato.soma.mediation.a_2 mediationAd;
    private Vector<String> trackingUrls;
    private String format;
    private String adId;


    public void setNativeAd(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }

    public void setImpressionUrl(String impressionUrl) {
        // Appends rather than replaces, so a second call adds another tracker while
        // getImpressionUrl still returns the first URL.
        addEvent(new EventTracker(0, EventTracker.IMPRESSION, impressionUrl));
    }

    public void setClickUrl(String clickUrl) {
        addEvent(new EventTracker(0, EventTracker.CLICK, clickUrl));
    }

    public void setRating(float rating) {
        // Stored as text and parsed back by getRating, so 4.5f is kept as "4.5".
        putValue(new AdValue(0, 3, String.valueOf(rating)));
    }

    public void setAdId(String id) {
        this.adId = id;
    }

    public void putValue(AdValue value) {
        this.valuesByType.put(value.getType(), value);
    }

    public void addEvent(EventTracker event) {
        // The first event of a type creates that type's list, and later events of the same type
        // are added to it.
        if (this.eventsByType.containsKey(event.getType())) {
            this.eventsByType.get(event.getType()).add(event);
        } else {
            List<EventTracker> list = new ArrayList<>();
            list.add(event);
            this.eventsByType.put(event.getType(), list);
        }
    }

    public void addLink(AdLink link) {
        this.links.add(link);
    }

    public com.smaato.soma.mediation.a_2 getMediationAd() {
        return this.mediationAd;
    }

    @Nullable
    public String getBody() {
        AdValue value = getValue(12);
        return value == null ? null : value.getValue();
    }

    public String getFormat() {
        return this.format;
    }

    @NonNull
    public Vector<String> getTrackingUrls() {
        // The stored vector itself is returned, so anything a caller adds to it changes this
        // object.
        if (this.trackingUrls == null) {
            this.trackingUrls = new Vector<>();
        }
        return this.trackingUrls;
    }

    @Nullable
    public AdValue getValue(int type) {
        return this.valuesByType.get(Integer.valueOf(type));
    }

    @Nullable
    public String getImpressionUrl() {
        List<EventTracker> events = getEvents(EventTracker.IMPRESSION);
        // Returns the URL of the earliest-added impression tracker, or null when g_2.a(events)
        // holds.
        return g_2.a(events) ? null : events.get(0).getUrl();
    }

    public String getClickUrl() {
        List<EventTracker> events = getEvents(EventTracker.CLICK);
        return g_2.a(events) ? null : events.get(0).getUrl();
    }

    @Nullable
    public String getFirstLinkUrl() {
        return g_2.a(this.links) ? null : this.links.get(0).getUrl();
    }

    @Nullable
    public String getCallToAction() {
        AdValue value = getValue(2);
        return value == null ? null : value.getValue();
    }

    @NonNull
    public List<AdEvent> getAssets() {
        if (this.assets == null) {
            this.assets = new ArrayList<>();
        }
        return this.assets;
    }

    public NativeAd getNativeAd() {
        return this.nativeAd;
    }

    /**
     * Null when no event of that type was ever added, so callers must check before iterating.
     */
    @Nullable
    public List<EventTracker> getEvents(int type) {
        return this.eventsByType.get(type);
    }

    @NonNull
    public Vector<String> getEnabledAssetUrls() {
        // Builds a new vector on each call, keeping asset order and only the entries whose
        // isActiveUrl is true.
        Vector<String> vector = new Vector<>();
        for (AdEvent adEvent : getAssets()) {
            if (adEvent.isActiveUrl()) {
                vector.add(adEvent.getUrl());
            }
        }
        return vector;
    }

    @Nullable
    public List<EventTracker> getClickEvents() {
        return this.eventsByType.get(EventTracker.CLICK);
    }

    /**
     * Gives 0 when no type-3 value exists or its text does not parse, so "abc" yields 0.0 after
     * the stack trace is printed.
     */
    public float getRating() {
        AdValue value = getValue(3);
        float rating = 0.0f;
        if (value != null) {
            try {
                rating = Float.parseFloat(value.getValue());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return rating;
    }

    @NonNull
    public List<AdLink> getLinks() {
        // The live list is returned, so changes made by the caller show up in getFirstLinkUrl.
        return this.links;
    }

    public String getAdId() {
        return this.adId;
    }

    public void setMediationAd(com.smaato.soma.mediation.a_2 mediationAd) {
        this.mediationAd = mediationAd;
    }

    public void setBody(String body) {
        putValue(new AdValue(0, 12, body));
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setTrackingUrls(Vector<String> trackingUrls) {
        // Passing null makes the next getTrackingUrls call create a fresh empty vector.
        this.trackingUrls = trackingUrls;
    }

    public void setCallToAction(String callToAction) {
        putValue(new AdValue(0, 2, callToAction));
    }

    public void setAssets(List<AdEvent> assets) {
        // Passing null makes the next getAssets call start a new empty list.
        this.assets = assets;
    }
}
