package com.syretor.android.ad.loader;

/**
 * What one request of one ad source needs: its ids from the ad config and the load options.
 */
public class AdLoadParams {
    public String appId;
    public String zoneId;
    public String token;
    public String adType;
    public String adSourceId;
    public boolean weighed;
    public boolean cacheEnabled;
}
