package com.syretor.android.ad.loader.adt;

import com.syretor.android.ad.AdConfig;

/**
 * Config of the "adt" ad source.
 */
public class AdtConfigImpl extends AdConfig {

    public AdtConfigImpl() {
        super("adt");
    }
}
