/*
 * Binds AbstractAdLoader to AdtIAConfigImpl, handing context, config and load params to the base
 * constructor; its doLoad override does nothing.
 */
package com.syretor.android.ad.loader.adtia;

import android.content.Context;

import com.syretor.android.ad.loader.AbstractAdLoader;
import com.syretor.android.ad.loader.AdLoadParams;

public class AdtIaAdLoader extends AbstractAdLoader<AdtIAConfigImpl> {

    public AdtIaAdLoader(Context context, AdtIAConfigImpl config, AdLoadParams loadParams) {
        super(context, config, loadParams);
    }

    @Override
    protected void doLoad(AdtIAConfigImpl adtIAConfigImpl, AdLoadParams loadParams) {

    }
}
