package com.syretor.android.ad.loader.api.snmi;

import com.syretor.android.ad.loader.api.APIAdSourceConfig;

/**
 * Config of the "snmi" ad source.
 */
public class SnmiConfigImpl extends APIAdSourceConfig {

    public SnmiConfigImpl() {
        super("snmi");
    }
}
