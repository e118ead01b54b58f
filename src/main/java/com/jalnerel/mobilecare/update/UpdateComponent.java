/*
 * Describes one downloadable database component and decides whether it needs updating.
 * checkNeedUpdate() reads the stored version for game booster, payment guard and threat URL
 * components and compares it with the localVersion field. It leaves needUpdate unchanged for any
 * other type. ComponentDownloader downloads only flagged components, writing them to
 * getLocalPath().
 */
package com.jalnerel.mobilecare.update;

import android.text.TextUtils;

import com.jalnerel.mobilecare.clean.booster.soltezo.enginie.GameDbUtil;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.Md5Utils;
import com.jalnerel.mobilecare.framework.util.StringUtils;
import com.jalnerel.mobilecare.security.paymentsecurity.dao.PaymentGuardPrefs;
import com.jalnerel.mobilecare.security.websecurity.BrowserProtectConfig;

import java.io.File;

public class UpdateComponent {
    public static final String DB_TYPE = "db";

    public static final String GAME_BOOSTER_TYPE = "gb";
    public static final String PAYMENT_GUARD_TYPE = "paymentguard";
    public static final String THREAT_URL_TYPE = "threaturl";
    public static final String CORE_EXTRA_TYPE = "core_extra";
    public static final String CORE_DEF_TYPE = "core_def";

    public static final String PRODUCT_VERSION_KEY = "product_version";
    public static final String VERSION_KEY = "version";
    public static final String ID_KEY = "id";
    public static final String NAME_KEY = "name";
    public static final String URL_KEY = "url";
    public static final String MD5_KEY = "md5";
    public static final String CHECK_LICENSE_TYPE = "CheckLicense";

    public static final String UPDATE_TEMP_DIR = "update_temp";

    public String type;
    public String url;
    public String md5;
    public String displayName;
    public String extraParam = "";
    public boolean needUpdate = false;
    /**
     * This field is compared against the stored version in checkNeedUpdate, where a local variable
     * of the same name holds the stored one.
     */
    public String localVersion = "";

    private String localPath;

    public void checkNeedUpdate() {
        File dbFile = null;
        String localVersion = "";
        if (type.equals(GAME_BOOSTER_TYPE)) {
            dbFile = new File(GameDbUtil.getDataFilePath());
            localVersion = GameDbUtil.loadDataFile();
        } else if (type.equals(PAYMENT_GUARD_TYPE)) {
            localVersion = PaymentGuardPrefs.getInstance().getDbVersion();
        } else if (type.equals(THREAT_URL_TYPE)) {
            BrowserProtectConfig browserProtectConfig = BrowserProtectConfig.getInstance();
            localVersion = browserProtectConfig.getDbVersion();
            // For threat URL components, the field's version is recorded as BrowserProtectConfig's
            // new version. AntivirusUpdateChecker later compares it and promotes it after the
            // download.
            if(this.localVersion != null && this.localVersion.length() > 0){
                browserProtectConfig.setNewDbVersion(this.localVersion);
            }
        } else {
            return;
        }

        LogUtils.logInfo(UpdateComponent.class+ "--> File: "+  dbFile);
        // When no version is stored, game booster compares its data file's MD5 with md5. The other
        // types always need updating, because only game booster sets dbFile.
        if (TextUtils.isEmpty(localVersion)) {
            if (dbFile == null) {
                needUpdate = true;
            } else {
                String localMd5 = Md5Utils.getFileMd5(dbFile.getAbsolutePath());
                needUpdate = !TextUtils.equals(localMd5, this.md5);
            }
        } else {
            // Otherwise an update is needed when compareVersion(stored, field) is negative.
            needUpdate = StringUtils.compareVersion(localVersion, this.localVersion) < 0;
            LogUtils.logInfo(UpdateComponent.class + "-->VERSION: " + localVersion +" | " + this.localVersion);
        }
    }

    public String getLocalPath() {
        return localPath;
    }

    public boolean needsUpdate() {
        return needUpdate;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }
}
