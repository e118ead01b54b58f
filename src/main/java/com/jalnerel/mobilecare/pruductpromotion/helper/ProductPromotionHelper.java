/*
 * Parses the promotion list stored as JSON text in NewProductPreferences into NewProductInfo
 * entries, then picks one entry for a display position. getProductForPosition loads the list again
 * on every call, finds the first entry whose position list names the requested position, and keeps
 * it only if isEligible passes its visibility, license, version, country and installed-package
 * checks. launchAdForPackage uses position 3 to open one of two ad activities when a target
 * package is launched. loadProductIcon scales a loaded icon to a size cached in preferences, and
 * openProductLink chooses between a store link and a browser link. The class holds no fields; all
 * shared state lives in the preference stores.
 */
package com.jalnerel.mobilecare.pruductpromotion.helper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.account.AccountConfig;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.framework.util.DateHelper;
import com.jalnerel.mobilecare.framework.util.IntentLauncher;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.MediaHelper;
import com.jalnerel.mobilecare.framework.util.PackageUtils;
import com.jalnerel.mobilecare.pruductpromotion.dao.NewProductPreferences;
import com.jalnerel.mobilecare.pruductpromotion.model.NewProductInfo;
import com.jalnerel.mobilecare.pruductpromotion.ui.AppLaunchADActivity;
import com.jalnerel.mobilecare.pruductpromotion.ui.NewAppADActivity;
import com.jalnerel.mobilecare.system.dao.AppPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class {@code ProductPromotionHelper} to help to control the product
 * promotion.
 */
public class ProductPromotionHelper {

    /**
     * Checks if the product info may be shown, judged by visibility, license,
     * app version, country and whether the product is already installed.
     *
     * @param info The product info.
     * @return {@code true} if the product info is eligible, otherwise {@code false}.
     */
    private static boolean isEligible(NewProductInfo info) {
        // Every failing check returns false directly, so this stays true only when all checks
        // pass.
        boolean isEligible = true;
        // Checks show visibility.
        if (info.mVisibility == 0) {
            return false;
        }
        // Checks license type.
        String showLicese = info.mLicense;
        // A null or empty license list allows any account type. The text is split on a
        // regex-escaped pipe: "1|3" accepts account type 3 and rejects type 2.
        if (showLicese != null && showLicese.length() > 0) {
            String licenseType = Integer.toString(AccountConfig.getInstance().getAccountType());
            List<String> showList = Arrays.asList(showLicese.split("\\|"));
            if (!showList.contains(licenseType)) {
                return false;
            }
        }
        // Checks product versions.
        boolean containVersion = false;
        // A null version list leaves containVersion false, so the version check depends only on
        // the show type.
        if (info.mVersions != null) {
            String version = Integer.toString(AppEnvironment.getVersionCode());
            List<String> versionList = Arrays.asList(info.mVersions.split("\\|"));
            containVersion = versionList.contains(version);
        }
        // "==" binds tighter than "^". Show type 1 treats the list as the only versions to show
        // on; any other type treats it as versions to hide on. For example, a listed version with
        // type 1 gives true ^ true = false and passes; a listed version with type 0 gives true ^
        // false = true and is rejected.
        if (containVersion ^ info.mVersionShowType == 1) {
            return false;
        }
        // Checks country.
        String curCountry = AppPreferences.getInstance().getAppRecommendCountry();
        // The country check is skipped when no recommended country is stored. Both sides are
        // lowercased, so the content "US|gb" matches a stored "us".
        if (curCountry != null && curCountry.length() > 0) {
            curCountry = curCountry.toLowerCase();
            boolean contain = false;
            if (info.mCountrys != null) {
                List<String> countryTags = Arrays.asList(info.mCountrys.toLowerCase().split("\\|"));
                contain = countryTags.contains(curCountry);
            }
            if (contain ^ info.mCountryShowType == 1) {
                return false;
            }
        }
        // Does not show the product info if the product has been installed.
        String pkg = info.mPkgName;
        // A product whose package is already installed is never promoted.
        boolean isInstalled = PackageUtils.isPackageInstalled(pkg);
        if (isInstalled) {
            return false;
        }

        return isEligible;
    }

    public static void launchAdForPackage(String pkg) {
        Context context = AppEnvironment.getContext();
        // A launch of this app's own package never triggers an ad.
        if (pkg == null || pkg.equals(context.getPackageName())) {
            return;
        }
        // Targets are trimmed during parsing, so the incoming name is trimmed as well so the
        // contains check can match.
        pkg = pkg.trim();
        long showTime = DateHelper.elapsedUnits(
                NewProductPreferences.getInstance().getLaunchAppShowTime(),
                DateHelper.MILLIS_PER_DAY
        );
        // Returns early while fewer than 7 day units have passed since the stored launch show
        // time.
        if (showTime < 7) {
            LogUtils.logDebug("LQ:-----time < 7 -------->");
            return;
        }
        NewProductInfo info = getProductForPosition(3);
        if (info != null && info.mTargets != null && info.mTargets.contains(pkg)) {
            LogUtils.logDebugTagged("LQ:-----version code------->",AppEnvironment.getVersionCode()+"");
            // A product without button texts is shown by NewAppADActivity, which needs none.
            Intent intent = new Intent(context, info.mBtns == null || info.mBtns.length < 2
                    ? NewAppADActivity.class : AppLaunchADActivity.class);
            // The context may not be an Activity, and starting an activity from such a context
            // needs a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return;
        }
        // All three messages are logged together whichever condition failed, so they do not
        // identify the cause.
        LogUtils.logDebug("LQ:----info == null-------->");
        LogUtils.logDebug("LQ:----info.mTargets == null-------->");
        LogUtils.logDebug("LQ:----!info.mTargets.contains(pkgName)-------->");
    }

    /**
     * @return Load the ArrayList of product info.
     */
    public static ArrayList<NewProductInfo> loadProductList() {
        // Returns null, not an empty list, when the stored text is missing, when "applist" is
        // absent or empty, or when the JSON is malformed. An entry that fails to parse is dropped
        // and the rest are kept.
        String content = NewProductPreferences.getInstance().getInfo();
        if (content == null || content.length() == 0) {
            return null;
        }
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject(content);
            JSONArray jsonArr = jsonObj.getJSONArray("applist");
            if (jsonArr == null || jsonArr.length() == 0) {
                return null;
            }
            ArrayList<NewProductInfo> list = new ArrayList<NewProductInfo>();
            for (int i = 0, s = jsonArr.length(); i < s; i++) {
                NewProductInfo info = parseProductInfo(jsonArr.getJSONObject(i));
                if (info != null) {
                    list.add(info);
                }
            }
            return list;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Bitmap loadProductIcon(String iconUrl) {
        if (iconUrl == null || iconUrl.length() == 0) {
            return null;
        }
        NewProductPreferences sp = NewProductPreferences.getInstance();
        int appIconWidth = sp.getAppIconWidth();
        int appIconHeight = sp.getAppIconHeight();
        // A stored size of zero means it has not been measured yet. The size is then taken once
        // from the mipmap resource and saved for later calls.
        if (appIconWidth == 0 || appIconHeight == 0) {
            Bitmap bm = BitmapFactory.decodeResource(AppEnvironment.getContext().getResources(), R.mipmap.k3);
            appIconWidth = bm.getWidth();
            appIconHeight = bm.getHeight();
            bm.recycle();
            sp.setAppIconWidth(appIconWidth);
            sp.setAppIconHeight(appIconHeight);
        }
        ProductIconLoader imageLoader= ProductIconLoader.getInstance(AppEnvironment.getContext(),null);
        Bitmap bitmap = imageLoader.loadBitmap(iconUrl, 0, 0);
        if (bitmap == null) {
            return null;
        }
        // Scales the loaded bitmap to the cached icon width and height.
        return MediaHelper.createThumbnailFromBitmap(
                bitmap, appIconWidth, appIconHeight);
    }

    public static NewProductInfo getProductForPosition(int position) {
        ArrayList<NewProductInfo> infoList = loadProductList();
        if (infoList == null || infoList.size() == 0) {
            return null;
        }
        // Because of the break below, an ineligible first match yields null even if a later entry
        // for the same position would pass.
        NewProductInfo ret = null;
        // Only the first product configured for the position is considered.
        for (NewProductInfo info : infoList) {
            if (isInPosition(info, position)) {
                if (isEligible(info)) {
                    ret = info;
                }
                break;
            }
        }
        return ret;
    }

    public static void openProductLink(NewProductInfo info) {
        if (info == null) {
            return;
        }
        String downloadUrl = info.mDownloadUrl;
        // Goes to google play for donwloading the app.
        if (downloadUrl == null || downloadUrl.length() == 0 || "null".equals(downloadUrl)) {
            String url = "market://details?id=" + info.mPkgName;
            IntentLauncher.openStoreUrl(url);
        } else {
            // Opens download url with Google Play.
            if (info.mGoToType == 1) {
                IntentLauncher.openStoreUrl(downloadUrl);
                return;
            }
            // Goes to web page with browser.
            IntentLauncher.openUrl(downloadUrl);
        }
    }

    /**
     * Checks if the product info is configured for the given position.
     *
     * @param info The product info.
     * @param position The product appearance position.
     * @return {@code true} if the given product info lists the position,
     * otherwise {@code false}.
     */
    private static boolean isInPosition(NewProductInfo info, int position) {
        // Checks show position.
        String showPosition = info.mShowPosition;
        if (showPosition != null && showPosition.length() > 0) {
            // Positions are compared as whole strings, so "3|13" matches position 3 and position
            // 13 but not position 1.
            List<String> showList = Arrays.asList(showPosition.split("\\|"));
            String pos = Integer.toString(position);
            if (showList.contains(pos)) {
                return true;
            }
        }
        return false;
    }

    private static NewProductInfo parseProductInfo(JSONObject obj) {
        NewProductInfo info = new NewProductInfo();
        try {
            // Any missing key or wrong value type throws JSONException, which makes this return
            // null so loadProductList skips the entry.
            info.mVisibility = obj.getInt("visibility");
            info.mLicense = obj.getString("show_license");
            JSONObject verInfo = obj.getJSONObject("version");
            info.mVersionShowType = verInfo.getInt("show_type");
            info.mVersions = verInfo.getString("content");
            JSONObject countryInfo = obj.getJSONObject("country");
            info.mCountryShowType = countryInfo.getInt("show_type");
            info.mCountrys = countryInfo.getString("content");
            info.mShowPosition = obj.getString("position");
            info.mTargets = new ArrayList<String>();
            JSONArray jsonArr = obj.getJSONArray("target");
            for (int i = 0, s = jsonArr.length(); i < s; i++) {
                String item = jsonArr.getString(i);
                info.mTargets.add(item.trim());
            }
            info.mTitle = obj.getString("title");
            String btntxt = obj.getString("btn");
            // mBtns stays null for a blank "btn" value, and launchAdForPackage then picks
            // NewAppADActivity.
            if (btntxt != null && btntxt.trim().length() > 0) {
                info.mBtns = btntxt.trim().split("\\|");
            }
            info.mAppName = obj.getString("name");
            // The package name is trimmed because it is used for the installed check and the store
            // URL.
            info.mPkgName = obj.getString("pkg").trim();
            info.mAppDesc = obj.getString("desc");
            info.mAppIconUrl = obj.getString("icon");
            info.mDownloadUrl = obj.getString("url");
            info.mGoToType = obj.getInt("goto_type");
            return info;
        } catch (JSONException e) {
            return null;
        }
    }

}
