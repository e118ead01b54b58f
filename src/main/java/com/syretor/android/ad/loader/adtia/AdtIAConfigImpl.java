package com.syretor.android.ad.loader.adtia;

import com.syretor.android.ad.AdConfig;

/**
 * Config of the "Adtinteractive" ad source.
 */
public class AdtIAConfigImpl extends AdConfig {

    public AdtIAConfigImpl() {
        super("Adtinteractive");
    }
}
