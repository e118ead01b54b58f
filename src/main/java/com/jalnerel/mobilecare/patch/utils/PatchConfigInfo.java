package com.jalnerel.mobilecare.patch.utils;

public class PatchConfigInfo {

    private String md5;
    private boolean enabled;
    private String url;

    public String getMd5() {
        return md5;
    }

    public String getUrl() {
        return url;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
