package com.syretor.android.ad.loader.smaato;

import com.syretor.android.ad.AdConfig;

/**
 * Config of the "smaato" ad source.
 */
public class SmaatoConfigImpl extends AdConfig {

    public SmaatoConfigImpl() {
        super("smaato");
    }
}
