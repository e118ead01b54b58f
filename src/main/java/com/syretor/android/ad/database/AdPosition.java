package com.syretor.android.ad.database;

import java.util.List;

/**
 * One ad position of the ad config: its sources and when it may show (show_distance, show_times).
 */
public class AdPosition {
    private String position;
    private long showDistance;
    private String showTimes;
    private List<AdSource> adSources;

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public long getShowDistance() {
        return showDistance;
    }

    public void setShowDistance(long showDistance) {
        this.showDistance = showDistance;
    }

    public String getShowTimes() {
        return showTimes;
    }

    public void setShowTimes(String showTimes) {
        this.showTimes = showTimes;
    }

    public List<AdSource> getAdSources() {
        return adSources;
    }

    public void setAdSources(List<AdSource> adSources) {
        this.adSources = adSources;
    }
}
