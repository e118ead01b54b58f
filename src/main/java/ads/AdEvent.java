/*
 * Holds one mutable asset entry of a type, an int value and a URL, and
 * AdContent.getEnabledAssetUrls collects the URLs of entries it reports active.
 */
package ads;

import com.smaato.soma.internal.utilities.f_2;

public class AdEvent {
    public static final int TYPE_URL = 1;
    private int type;
    private int value;
    private String url;

    public AdEvent(int type, int value, String url) {
        this.type = type;
        this.value = value;
        this.url = url;
    }

    public int getType() {
        return type;
    }

    public int getValue() {
        return value;
    }

    public String getUrl() {
        return url;
    }

    public boolean isActiveUrl() {
        // True only for TYPE_URL entries whose URL f_2.a does not flag.
        return getType() == TYPE_URL && !f_2.a(getUrl());
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
