/*
 * Binds AbstractAdLoader to AdtConfigImpl and passes context, config and load params to the base
 * constructor; its doLoad takes no action.
 */
package com.syretor.android.ad.loader.adt;

import android.content.Context;

import com.syretor.android.ad.loader.AbstractAdLoader;
import com.syretor.android.ad.loader.AdLoadParams;

public class AdtAdLoader extends AbstractAdLoader<AdtConfigImpl> {

    public AdtAdLoader(Context context, AdtConfigImpl config, AdLoadParams loadParams) {
        super(context, config, loadParams);
    }

    @Override
    protected void doLoad(AdtConfigImpl adTConfigImpl, AdLoadParams loadParams) {

    }
}
