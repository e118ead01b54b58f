package com.syretor.android.ad.loader.facebook;

import com.syretor.android.ad.AdConfig;

/**
 * Config of the "facebook" ad source.
 */
public class FacebookConfigImpl extends AdConfig {

    public FacebookConfigImpl() {
        super("facebook");
    }
}
