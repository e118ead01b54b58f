/*
 * Holds one promoted product with public fields only: display texts, package, icon URL and bitmap,
 * buttons, country and version targeting, download URL and license, visibility. The four POSITION_
 * constants take the values 0 to 3 and are not read by any method here.
 */
package com.jalnerel.mobilecare.pruductpromotion.model;

import android.graphics.Bitmap;

import java.util.List;

public class NewProductInfo {
    public static final int POSITION_MAIN = 0;
    public static final int POSITION_RESULT_A = 1;
    public static final int POSITION_RESULT_B = 2;
    public static final int POSITION_APP_LAUNCH = 3;

    public String mTitle;
    public String mAppName;
    public String mAppDesc;
    public String mPkgName;
    public String mAppIconUrl;
    public Bitmap mIcon;

    public String[] mBtns;
    public String mCountrys;
    public String mVersions;
    public String mShowPosition;
    public List<String> mTargets;
    public String mDownloadUrl;
    public String mLicense;
    public boolean mIsInstalled;
    public int mCountryShowType;
    public int mVersionShowType;
    public int mGoToType;
    public int mVisibility;





}
