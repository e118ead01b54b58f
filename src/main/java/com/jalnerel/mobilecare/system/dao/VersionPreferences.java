/*
 * Tracks the app's install version in preferences: the real version code, the code before the last
 * upgrade, and a custom version number that AppPreferences uses to pick upgrade steps. The custom
 * version is also migrated once from a legacy dotted version string. First launch writes all three
 * through saveCurrentVersions.
 */
package com.jalnerel.mobilecare.system.dao;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.jalnerel.mobilecare.framework.dao.BasePreferences;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;

/**
 *
 <pre>
 使用 当前版本代码 与已保存 版本代码进行对比 来 判断应用 升级状态。
 老版本 使用 ：
 1.xxx 记录版本
 现版本使用 ：
 int 记录版本
 </pre>
 */
public class VersionPreferences extends BasePreferences {

    private final String keyVersionCode = "amc_version_code";
    private final String keyOldVersionCode = "amc_old_version_code";
    private final String keyCustomVersion = "custom_version";

    /**
     * The latest custom version; AppPreferences runs no upgrade steps when the stored value equals
     * it.
     */
    public static final int DEFAULT_CUSTOM_VERSION = 20;

    private static final VersionPreferences instance = new VersionPreferences();

    private VersionPreferences() {
    }

    public static VersionPreferences getInstance() {
        return instance;
    }

    /**
     * 存在并不一定是保存过，如果是之前更新版本过度的数据。不存在这个字段。
     *
     * @return 如果 为0 则不存在。
     */
    public int getCustomVersion() {
        int version = preferences.getInt(keyCustomVersion, 0);
        // Migration runs only while custom_version is unset or 0 and the legacy key exists.
        // Example: legacy 9.2.1 splits on dots to 9, which is stored; unparsable text leaves 0.
        // Removing the key afterward keeps this from running again.
        if (version == 0 && preferences.contains("version")) {
            String oldVersionString = preferences.getString("version", null);
            if (!TextUtils.isEmpty(oldVersionString)) {
                String[] vString = oldVersionString.split("\\.");
                String versionString = vString[0];
                try {
                    version = Integer.parseInt(versionString);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            //用完移除
            preferences.edit().remove("version").commit();
            putInt2(keyCustomVersion, version);
        }
        return version;
    }

    public int getOldVersionCode() {
        return readInt(keyOldVersionCode);
    }

    public int getVersionCode() {
        return readInt(keyVersionCode);
    }

    /**
     * set old versionCode
     */
    public void setOldVersionCode(int oldVersionCode) {
        putInt2(keyOldVersionCode, oldVersionCode);
    }

    /**
     * set current new version
     */
    public void setVersionCode(int versionCode) {
        putInt2(keyVersionCode, versionCode);
    }

    public void setCustomVersion(int customVersion) {
        putInt2(keyCustomVersion, customVersion);
    }

    public void saveCurrentVersions() {
        // All three values go through one editor and a single commit, so they are written
        // together.
        SharedPreferences.Editor editor = edit2();
        putAny(editor, keyVersionCode, AppEnvironment.getVersionCode());
        putAny(editor, keyOldVersionCode, 0);
        putAny(editor, keyCustomVersion, DEFAULT_CUSTOM_VERSION);
        editor.commit();
    }
}
