package com.syretor.android.ad.loader.adt;

import android.content.Context;

import com.syretor.android.ad.loader.AbstractAdLoader;
import com.syretor.android.ad.loader.AdLoadParams;

/**
 * doLoad is empty, so a load through it makes no request.
 */
public class AdtAdLoader extends AbstractAdLoader<AdtConfigImpl> {

    public AdtAdLoader(Context context, AdtConfigImpl config, AdLoadParams config2) {
        super(context, config, config2);
    }

    @Override
    protected void doLoad(AdtConfigImpl adTConfigImpl, AdLoadParams config2) {

    }
}
