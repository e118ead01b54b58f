package com.syretor.android.ad.loader.api.iomobi;

import com.syretor.android.ad.Ad;
import com.syretor.android.ad.loader.AbstractAdLoader;

/**
 * An ad of the IOmobi API: all its assets are set by IOmobiAdLoader from the response.
 */
public class IOmobiAd extends Ad {

    IOmobiAd(AbstractAdLoader adLoader, boolean isWeighted) {
        super(adLoader, isWeighted);
    }
}
