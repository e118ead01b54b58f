/*
 * Picks the concrete network loader from the runtime class of the AdConfig. The check runs down a
 * chain of instanceof tests and casts the config to the matching implementation. MultipleAdLoader
 * calls createLoader once for each ad id it loads.
 */
package com.syretor.android.ad.loader;

import android.content.Context;

import com.syretor.android.ad.AdConfig;
import com.syretor.android.ad.loader.admob.AdMobAdLoader;
import com.syretor.android.ad.loader.admob.AdmobConfigImpl;
import com.syretor.android.ad.loader.admobis.AdMobIsAdLoader;
import com.syretor.android.ad.loader.admobis.AdmobIsConfigImpl;
import com.syretor.android.ad.loader.api.inneractive.InnerActiveAdLoader;
import com.syretor.android.ad.loader.api.inneractive.InnerActiveConfigImpl;
import com.syretor.android.ad.loader.api.iomobi.IOmobiAdLoader;
import com.syretor.android.ad.loader.api.iomobi.IOmobiConfigImpl;
import com.syretor.android.ad.loader.api.pubnative.PubnativeAdLoader;
import com.syretor.android.ad.loader.api.pubnative.PubnativeConfigImpl;
import com.syretor.android.ad.loader.api.snmi.SnmiAdLoader;
import com.syretor.android.ad.loader.api.snmi.SnmiConfigImpl;
import com.syretor.android.ad.loader.facebook.FacebookAdLoader;
import com.syretor.android.ad.loader.facebook.FacebookConfigImpl;
import com.syretor.android.ad.loader.smaato.SmaatoAdLoader;
import com.syretor.android.ad.loader.smaato.SmaatoConfigImpl;
import com.syretor.android.ad.loader.smaatois.SmaatoIsAdLoader;
import com.syretor.android.ad.loader.smaatois.SmaatoIsConfigImpl;

public class AdLoaderFactory {
    /**
     * Network key strings. createLoader does not read them; it chooses a loader by config class
     * alone.
     */
    public static final String FACEBOOK = "facebook";
    public static final String ADMOB = "admob";
    public static final String ADMOB_IS = "admobis";
    public static final String PUBNATIVE = "pubnative";
    public static final String SMAATO = "smaato";
    public static final String SMAATO_IS = "smaatois";
    public static final String IOMOBI = "iomobi";
    public static final String DUAPPS = "duapps";
    public static final String MOPUB = "mopub";
    public static final String INNERACTIVE = "inneractive";
    public static final String SNMI = "snmi";
    public static final String ADT = "adt";
    public static final String ADT_INTERACTIVE = "Adtinteractive";
    public static final String PN = "pn";

    /**
     * The first matching instanceof branch wins. A config of any other class, or a null config,
     * returns null, and MultipleAdLoader counts that null as one failed load. Package-private, so
     * only loaders in this package can create instances this way.
     */
    static AbstractAdLoader createLoader(Context context, AdConfig config, AdLoadParams params) {
        if(config instanceof AdmobConfigImpl) {
            return new AdMobAdLoader(context, (AdmobConfigImpl) config, params);
        }else if(config instanceof FacebookConfigImpl) {
            return new FacebookAdLoader(context, (FacebookConfigImpl) config, params);
        }else if(config instanceof PubnativeConfigImpl) {
            return new PubnativeAdLoader(context, (PubnativeConfigImpl) config, params);
        }else if(config instanceof SmaatoConfigImpl) {
            return new SmaatoAdLoader(context, (SmaatoConfigImpl) config, params);
        }else if(config instanceof IOmobiConfigImpl) {
            return new IOmobiAdLoader(context, (IOmobiConfigImpl) config, params);
        }else if(config instanceof InnerActiveConfigImpl) {
            return new InnerActiveAdLoader(context, (InnerActiveConfigImpl) config, params);
        }else if(config instanceof SnmiConfigImpl) {
            return new SnmiAdLoader(context, (SnmiConfigImpl) config, params);
        }else if(config instanceof AdmobIsConfigImpl) {
            return new AdMobIsAdLoader(context,(AdmobIsConfigImpl)config,params);
        }else if(config instanceof SmaatoIsConfigImpl) {
            return new SmaatoIsAdLoader(context,(SmaatoIsConfigImpl)config,params);
        }
        return null;
    }
}
