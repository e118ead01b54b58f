package com.syretor.android.ad.database;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One ad source of one position, as the ad config gives it and tab_ad_source stores it. The zone
 * id holds the source's ad ids, comma separated.
 */
public class AdSource {
    private String adPosition;
    private String sourceId;
    private String sourceToken;
    private String zoneId;
    private String adType;
    private int quota;
    private int weight;
    private long showCount;
    private long clickCount;
    private int state;

    public String getAdPosition() {
        return adPosition;
    }

    public void setAdPosition(String adPosition) {
        this.adPosition = adPosition;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public String getSourceToken() {
        return sourceToken;
    }

    public void setSourceToken(String sourceToken) {
        this.sourceToken = sourceToken;
    }

    public String getZoneId() {
        return zoneId;
    }

    public void setZoneId(String zoneId) {
        this.zoneId = zoneId;
    }

    public String getAdType() {
        return adType;
    }

    public int getQuota() {
        return quota;
    }

    public void setQuota(int quota) {
        this.quota = quota;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public long getShowCount() {
        return showCount;
    }

    public void setShowCount(long showCount) {
        this.showCount = showCount;
    }

    public long getClickCount() {
        return clickCount;
    }

    public void setClickCount(long clickCount) {
        this.clickCount = clickCount;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * The ad ids of the zone id, e.g. "a, b,,c" gives [a, b, c].
     */
    public List<String> getAdIds() {
        List<String> ids = new ArrayList<>();
        if (zoneId != null) {
            for (String id : zoneId.split(",")) {
                if (!TextUtils.isEmpty(id.trim())) {
                    ids.add(id.trim());
                }
            }
        }
        return ids;
    }

    @Override
    public String toString() {
        return "AdSource[position=" + adPosition + ", sourceId=" + sourceId + ", zoneId=" + zoneId
                + ", quota=" + quota + ", weight=" + weight + "]";
    }
}
