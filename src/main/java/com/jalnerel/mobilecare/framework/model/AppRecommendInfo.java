/*
 * Holds one recommended-app entry for display, built here from a promotion list item and typed as
 * APP_TYPE_PROMOTION. Label, links, category and license texts are copied field by field, and the
 * item's country must be non-null because show_type and content are read from it.
 */
package com.jalnerel.mobilecare.framework.model;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.jalnerel.mobilecare.pruductpromotion.model.PromotionInfo;

import java.io.File;

public class AppRecommendInfo {

	public static final int APP_TYPE_PROMOTION = 3;
	public static final int APP_TYPE_FB = 4;
	public static final int APP_TYPE_AD1 = 5;

	public long rangeStart;
	public long rangeEnd;
	public int type;

	public String label;

	public Drawable icon;

	public String icon_url;
	public String url;
	// icon在本地存储的文件名
	public String fileName;

	public String description;
	public int starLevel;

	public String category;
	public String local;
	public String license;
	public String license_2;

	final String replaceStr = "{deviceid}";

	////////PromotionInfo
	public PromotionInfo.PromotionList mScanResultList;
	public String show_type;
	public String content;

	public AppRecommendInfo(PromotionInfo.PromotionList scanResultList) {
		this.type = APP_TYPE_PROMOTION;
		this.icon_url = scanResultList.icon_url;
		this.label = scanResultList.label;
		this.description = scanResultList.description;
		this.url = scanResultList.url;
		this.category = scanResultList.type;
		this.local = scanResultList.tag;
		this.license = scanResultList.license;
		this.license_2 = scanResultList.license_2;
		this.show_type = scanResultList.country.show_type;
		this.content = scanResultList.country.content;
		if (!TextUtils.isEmpty(icon_url)) {
			// Only the last path segment is kept: an icon_url ending in /img/app.png gives
			// icon_app.png.
			this.fileName = "icon_" + new File(scanResultList.icon_url).getName();
		}
		this.mScanResultList = scanResultList;
	}
	
	/**
     * 忽略大小写比较是否包含字符
     */
    private boolean containsIgnoreCase(String str, String searchStr) {
        // Both sides are lowercased with the default locale; a null on either side gives false.
        if (str == null || searchStr == null) return false;
        return str.toLowerCase().contains(searchStr.toLowerCase());
    }
}
