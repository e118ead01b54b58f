/*
 * Stores ad settings in the "ad_config" preferences and builds the ordered ad-source lists that
 * AdLoaderManager passes to SyretorAdLoader for each placement. One lazily created instance serves
 * all callers. The native count and the per-position flags are read again on every load or
 * preload, so a setter takes effect on the next request. Each config getter returns a new list on
 * every call.
 */
package com.jalnerel.mobilecare.ad.adload;

import com.syretor.android.ad.AdConfig;
import com.syretor.android.ad.SyretorAdLoader;
import com.jalnerel.mobilecare.framework.dao.BasePreferences;
import app.account.AccountConfig;
import ad.log.AdLogger;

import java.util.ArrayList;

public class AdConfigStore extends BasePreferences {
    private static final String NATIVE_AD_COUNT_KEY = "cfg_result_native_ad_count";
    /**
     * Prefix for the per-position flags. The position code is appended after an underscore, so
     * RESULT_BANNER (code 3) is stored under "cfg_ad_enabled_3".
     */
    private static final String ENABLED_KEY = "cfg_ad_enabled";
    private static final String NEW_NATIVE_AD_COUNT_KEY = "cfg_new_result_native_ad_count";

    /**
     * volatile, so a thread that sees a non-null reference also sees the fully built object during
     * the double-checked creation below.
     */
    private static volatile AdConfigStore instance;


    private AdConfigStore() {
        super("ad_config");
    }

    /**
     * Once the instance exists, the outer null test skips locking. The inner test stops two
     * threads that both saw null from building two stores.
     */
    public static AdConfigStore getInstance() {
        if (instance == null) {
            synchronized (AdConfig.class) {
                if (instance == null) {
                    instance = new AdConfigStore();
                }
            }
        }
        return instance;
    }

    public int getNativeAdCount() {
        // Returns 3 until a value is stored. A stored 0 or a negative count makes AdLoaderManager
        // skip native result loads.
        return readIntOr(NATIVE_AD_COUNT_KEY,3);
    }

    public void setNativeAdCount(int count) {
        putInt2(NATIVE_AD_COUNT_KEY,count);
    }


    public void setAdEnabled(AdPosition position,boolean enabled){
        putBoolean2(ENABLED_KEY+"_"+position.getCode(),enabled);
    }

    /**
     * The checks stop at the first failure. When isTypeOne is true, no ads are shown whatever the
     * stored flag says. An unset flag counts as enabled. Last, the loader must report sources for
     * the position key. context is inherited from BasePreferences.
     */
    public boolean isAdEnabled(AdPosition position){
        boolean isPro = AccountConfig.getInstance().isTypeOne();
        if(isPro){
            AdLogger.logInfo("enabled","isPro");
            return false;
        }
        boolean enabled = readBooleanOr(ENABLED_KEY+"_"+position.getCode(),true);
        if(!enabled){
            AdLogger.logInfo("enabled","this position is enabled");
            return false;
        }
        if(!SyretorAdLoader.hasAdSources(context,position.getKey())){
            AdLogger.logInfo("enabled","this position has not resources");
            return false;
        }
        return true;
    }

    /**
     * Five sources in a fixed order, which is passed unchanged to the loader. Only the Facebook
     * entry gets setRemovalRepeated(false), while AdInitHelper sets isRemoval(true) for the whole
     * loader.
     */
    ArrayList<AdConfig> getNewResultNativeConfigs(){
        ArrayList<AdConfig> configs = new ArrayList<>();
        AdConfig fb = AdConfig.getFacebookSourceConfig();
        fb.setRemovalRepeated(false);
        configs.add(fb);
        configs.add(AdConfig.getAdmobSourceConfig());
        configs.add(AdConfig.getPubnativeSourceConfig());
        configs.add(AdConfig.getIOmobiConfigImpl());
        configs.add(AdConfig.getSmaatoSourceConfig());
        return configs;
    }

    /**
     * 结果页横幅广告
     */
    ArrayList<AdConfig> getResultBannerConfigs(){
        ArrayList<AdConfig> configs = new ArrayList<>();
        configs.add(AdConfig.getFacebookSourceConfig());
        configs.add(AdConfig.getAdmobSourceConfig());
        configs.add(AdConfig.getPubnativeSourceConfig());
        return configs;
    }

    /**
     * 全屏广告
     */
    ArrayList<AdConfig> getResultInsetConfigs(){
        ArrayList<AdConfig> configs = new ArrayList<>();
        // Uses two configs of its own instead of the shared source set that the other placements
        // draw from.
        configs.add(AdConfig.getAdmobISConfigImpl());
        configs.add(AdConfig.getSmaatoIsSourceConfig());
        return configs;
    }


    /**
     * 通知栏加速
     */
    ArrayList<AdConfig> getNotifyBoosterConfigs(){
        ArrayList<AdConfig> configs = new ArrayList<>();
        configs.add(AdConfig.getFacebookSourceConfig());
        configs.add(AdConfig.getAdmobSourceConfig());
        configs.add(AdConfig.getPubnativeSourceConfig());
        configs.add(AdConfig.getIOmobiConfigImpl());
        return configs;
    }


    /**
     * 通知栏清理
     */
    ArrayList<AdConfig> getNotifyClearConfigs(){
        ArrayList<AdConfig> configs = new ArrayList<>();
        configs.add(AdConfig.getFacebookSourceConfig());
        configs.add(AdConfig.getAdmobSourceConfig());
        configs.add(AdConfig.getPubnativeSourceConfig());
        configs.add(AdConfig.getIOmobiConfigImpl());
        configs.add(AdConfig.getSmaatoSourceConfig());
        return configs;
    }

    /**
     * 桌面小部件
     */
    ArrayList<AdConfig> getWidgetConfigs(){
        ArrayList<AdConfig> configs = new ArrayList<>();
        configs.add(AdConfig.getFacebookSourceConfig());
        configs.add(AdConfig.getAdmobSourceConfig());
        configs.add(AdConfig.getPubnativeSourceConfig());
        configs.add(AdConfig.getIOmobiConfigImpl());
        return configs;
    }

    /**
     * 桌面加速
     */
    ArrayList<AdConfig> getDesktopBoosterConfigs(){
        ArrayList<AdConfig> configs = new ArrayList<>();
        configs.add(AdConfig.getFacebookSourceConfig());
        configs.add(AdConfig.getAdmobSourceConfig());
        configs.add(AdConfig.getPubnativeSourceConfig());
        configs.add(AdConfig.getIOmobiConfigImpl());
        return configs;
    }

    /**
     * Has the same four sources as the widget, booster and charge page lists, but each getter
     * builds its own list.
     */
    ArrayList<AdConfig> getShuffleConfigs(){
        ArrayList<AdConfig> configs = new ArrayList<>();
        configs.add(AdConfig.getFacebookSourceConfig());
        configs.add(AdConfig.getAdmobSourceConfig());
        configs.add(AdConfig.getPubnativeSourceConfig());
        configs.add(AdConfig.getIOmobiConfigImpl());
        return configs;
    }

    ArrayList<AdConfig> getChargePageConfigs(){
        ArrayList<AdConfig> configs = new ArrayList<>();
        configs.add(AdConfig.getFacebookSourceConfig());
        configs.add(AdConfig.getAdmobSourceConfig());
        configs.add(AdConfig.getPubnativeSourceConfig());
        configs.add(AdConfig.getIOmobiConfigImpl());
        return configs;
    }
}
