package com.syretor.android.ad.loader.api.iomobi;

import com.syretor.android.ad.loader.api.APIAdSourceConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Config of the "iomobi" ad source. mTestUrl, when set, replaces the request url; isDebug picks
 * the test server; mTitle collects the titles of loaded ads in debug mode.
 */
public class IOmobiConfigImpl extends APIAdSourceConfig {
    public final List<String> mTitle = new ArrayList<>();
    public String mTestUrl;
    public boolean isDebug;
    private String pkgName;

    public IOmobiConfigImpl() {
        super("iomobi");
    }

    /**
     * The package whose ads are asked for; empty asks for any.
     */
    public String getPkgName() {
        return pkgName;
    }
}
