/*
 * Ad source config for HTTP-fetched ads that also carries a requested width and height.
 */
package com.syretor.android.ad.loader.api;

import com.syretor.android.ad.AdConfig;

public class APIAdSourceConfig extends AdConfig {
    /**
     * Defaults are 1200 by 627 until setSize replaces both together.
     */
    private int width = 1200;
    private int height = 627;

    protected APIAdSourceConfig(String adSourceId) {
        super(adSourceId);
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
