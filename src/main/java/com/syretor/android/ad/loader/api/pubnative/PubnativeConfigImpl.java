package com.syretor.android.ad.loader.api.pubnative;

import com.syretor.android.ad.loader.api.APIAdSourceConfig;

/**
 * Config of the "pubnative" ad source.
 */
public class PubnativeConfigImpl extends APIAdSourceConfig {

    public PubnativeConfigImpl() {
        super("pubnative");
    }
}
