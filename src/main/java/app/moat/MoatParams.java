/*
 * Carries a partner id, a pixel URL and an extras map, all set once by the constructor with no
 * setters and no null checks. Each getter returns the same reference it was given.
 */
package app.moat;

import java.util.Map;

public class MoatParams {
    public static final String MOAT_TAG = "moat";
    private Map<String, String> extras;
    private String partnerId;
    private String pixelUrl;

    public MoatParams(String partnerId, String pixelUrl, Map<String, String> extras) {
        this.partnerId = partnerId;
        this.pixelUrl = pixelUrl;
        this.extras = extras;
    }

    public Map<String, String> getExtras() {
        return this.extras;
    }

    public String getPartnerId() {
        return this.partnerId;
    }

    public String getPixelUrl() {
        return this.pixelUrl;
    }
}
