package com.syretor.android.ad.loader.admob;

import com.syretor.android.ad.AdConfig;

/**
 * Config of the "admob" ad source.
 */
public class AdmobConfigImpl extends AdConfig {

    public AdmobConfigImpl() {
        super("admob");
    }
}
