package com.syretor.android.ad.loader.api.inneractive;

import com.syretor.android.ad.loader.api.APIAdSourceConfig;

/**
 * Config of the "inneractive" ad source.
 */
public class InnerActiveConfigImpl extends APIAdSourceConfig {

    public InnerActiveConfigImpl() {
        super("inneractive");
    }
}
