package com.syretor.android.ad.loader.smaatois;

import com.syretor.android.ad.AdConfig;

/**
 * Config of the "smaatois" ad source.
 */
public class SmaatoIsConfigImpl extends AdConfig {

    public SmaatoIsConfigImpl() {
        super("smaatois");
    }
}
