package com.syretor.android.ad.loader.admobis;

import com.syretor.android.ad.AdConfig;

/**
 * Config of the "admobis" ad source.
 */
public class AdmobIsConfigImpl extends AdConfig {

    public AdmobIsConfigImpl() {
        super("admobis");
    }
}
