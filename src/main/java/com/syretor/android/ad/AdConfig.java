/*
 * Describes how one ad source is loaded: a source id fixed by the subclass constructor, a
 * position, type and icon/image flags set by init, and a duplicate-removal flag. The static
 * factories create a new config for each network on every call, and getAllAdConfig lists all nine
 * in a fixed order.
 */
package com.syretor.android.ad;

import com.syretor.android.ad.loader.admob.AdmobConfigImpl;
import com.syretor.android.ad.loader.admobis.AdmobIsConfigImpl;
import com.syretor.android.ad.loader.api.inneractive.InnerActiveConfigImpl;
import com.syretor.android.ad.loader.api.iomobi.IOmobiConfigImpl;
import com.syretor.android.ad.loader.api.pubnative.PubnativeConfigImpl;
import com.syretor.android.ad.loader.api.snmi.SnmiConfigImpl;
import com.syretor.android.ad.loader.facebook.FacebookConfigImpl;
import com.syretor.android.ad.loader.smaato.SmaatoConfigImpl;
import com.syretor.android.ad.loader.smaatois.SmaatoIsConfigImpl;

import java.util.ArrayList;
import java.util.List;

public class AdConfig {

    private final String adSourceId;
    private String adType;
    private String adPosition;
    private boolean loadIcon;
    private boolean loadImage;

    /**
     * Duplicate removal is on unless a caller turns it off.
     */
    private boolean removalRepeated = true;

    protected AdConfig(String adSourceId) {
        this.adSourceId = adSourceId;
    }

    public static AdmobIsConfigImpl getAdmobISConfigImpl() {
        return new AdmobIsConfigImpl();
    }

    public static AdmobConfigImpl getAdmobSourceConfig() {
        return new AdmobConfigImpl();
    }

    /**
     * Builds a fresh list of nine new instances on each call, so changes to one result do not
     * affect another.
     */
    public static List<AdConfig> getAllAdConfig() {
        ArrayList<AdConfig> list = new ArrayList<>();
        list.add(new AdmobConfigImpl());
        list.add(new FacebookConfigImpl());
        list.add(new PubnativeConfigImpl());
        list.add(new SmaatoConfigImpl());

        list.add(new IOmobiConfigImpl());
        list.add(new InnerActiveConfigImpl());
        list.add(new SnmiConfigImpl());
        list.add(new AdmobIsConfigImpl());
        list.add(new SmaatoIsConfigImpl());

        return list;
    }

    public static FacebookConfigImpl getFacebookSourceConfig() {
        return new FacebookConfigImpl();
    }

    public static IOmobiConfigImpl getIOmobiConfigImpl() {
        return new IOmobiConfigImpl();
    }

    public static InnerActiveConfigImpl getInnerActiveConfigImpl() {
        return new InnerActiveConfigImpl();
    }

    public static PubnativeConfigImpl getPubnativeSourceConfig() {
        return new PubnativeConfigImpl();
    }

    public static SmaatoIsConfigImpl getSmaatoIsSourceConfig() {
        return new SmaatoIsConfigImpl();
    }

    public static SmaatoConfigImpl getSmaatoSourceConfig() {
        return new SmaatoConfigImpl();
    }

    public static SnmiConfigImpl getSnmiConfigImpl() {
        return new SnmiConfigImpl();
    }

    public String getAdPosition() {
        return adPosition;
    }

    public String getAdSourceId() {
        return adSourceId;
    }

    public String getAdType() {
        return adType;
    }

    /**
     * Overwrites all four settings at once. Before the first call, position and type are null and
     * both load flags are false.
     */
    public void init(String adPosition, String adType, boolean loadIcon, boolean loadImage) {
        this.adPosition = adPosition;
        this.adType = adType;
        this.loadIcon = loadIcon;
        this.loadImage = loadImage;
    }

    public boolean isRemovalRepeated() {
        return removalRepeated;
    }

    public boolean needLoadIcon() {
        return loadIcon;
    }

    public boolean needLoadImage() {
        return loadImage;
    }

    public void setRemovalRepeated(boolean removalRepeated) {
        this.removalRepeated = removalRepeated;
    }

    @Override
    public String toString() {
        return "AdConfig[" +
                "mAdPosition=" + adPosition +
                ", mAdSourceId=" + adSourceId +
                ", mAdType=" + adType +
                ", mLoadIcon=" + loadIcon +
                ", mLoadImage=" + loadImage +
                "]";
    }
}
