package com.syretor.android.ad;

/**
 * Callbacks are keyed by ad source id. Here adType is an int, while AdConfig stores the ad type as
 * a String.
 */
public interface AdTracker {

    /**
     * 广告开始加载调用方法
     *
     * @param adSourceId 广告渠道ID
     */
    void onAdLoadInvoke(String adSourceId);

    /**
     * 广告开始加载调用方法
     *
     * @param adSourceId 广告渠道ID
     */
    void onAdLoadStart(String adSourceId);

    /**
     * 广告加载调用完成
     *
     * @param adSourceId 广告渠道ID
     * @param adPosition 广告位
     * @param adType     广告类型
     */
    void onAdLoadCompleted(String adSourceId, String adPosition, int adType);

    /**
     * 广告缓存池重复加载
     *
     * @param adSourceId 广告渠道ID
     * @param adPosition 广告位
     * @param adType     广告类型
     */
    void onAdRepeated(String adSourceId, String adPosition, int adType);

    /**
     * 广告加载成功
     *
     * @param adSourceId 广告渠道ID
     * @param adPosition 广告位
     * @param adType     广告类型
     */
    void onAdLoad(String adSourceId, String adPosition, int adType);

    /**
     * 广告展示完成
     *
     * @param adSourceId 广告渠道ID
     * @param adPosition 广告位
     */
    void onAdImpression(String adSourceId, String adPosition);

    /**
     * 用户点击广告
     *
     * @param adSourceId 广告渠道ID
     * @param adPosition 广告位
     */
    void onAdClicked(String adSourceId, String adPosition);
}
