package com.jalnerel.mobilecare.patch.utils;

import com.jalnerel.mobilecare.framework.dao.BasePreferences;

/**
 *
 *  本类作为patch的配置文件，定义了Patch所用到的所有参数
 */
public class PatchConfig extends BasePreferences {

    /** 最后检查更新的时间 */
    private static final String LAST_CHECK_TIME_KEY = "patch_config_last_check_time";

    /** 是否启用补丁 */
    private static final String TOGGLE_KEY = "patch_config_patch_toggle";

    /** 补丁的md5 */
    private static final String MD5_KEY = "patch_config_patch_md5";

    /** 补丁的url */
    private static final String URL_KEY = "patch_config_patch_url";

    /** 已下载的补丁路径 */
    private static final String LOCAL_PATH_KEY = "patch_config_patch_local_path";

    /** 服务器上补丁配置的最后修改时间 */
    private static final String SERVER_LAST_MODIFIED_KEY = "patch_config_ServerLastModified";

    private static final PatchConfig INSTANCE = new PatchConfig();

    private PatchConfig() {}

    public static PatchConfig getInstance() {
        return INSTANCE;
    }

    public void setLastCheckTime(long lastCheckTime) {
        putLong2(LAST_CHECK_TIME_KEY, lastCheckTime);
    }

    public void setPatchMd5(String patchMd5) {
        putString2(MD5_KEY, patchMd5);
    }

    public void setPatchLocalPath(String patchLocalPath) {
        putString2(LOCAL_PATH_KEY, patchLocalPath);
    }

    public void setServerLastModified(long lastModified){
        putLong2(SERVER_LAST_MODIFIED_KEY, lastModified);
    }

    public void setPatchToggle(boolean toggle) {
        putBoolean2(TOGGLE_KEY, toggle);
    }

    public void setPatchUrl(String patchUrl) {
        putString2(URL_KEY, patchUrl);
    }

    public long getLastCheckTime() {
        return readLong(LAST_CHECK_TIME_KEY);
    }

    public String getPatchMd5() {
        return readString(MD5_KEY);
    }

    public String getPatchLocalPath() {
        return readString(LOCAL_PATH_KEY);
    }

    public long getServerLastModified(){
        return readLong(SERVER_LAST_MODIFIED_KEY);
    }

    public String getPatchUrl() {
        return readString(URL_KEY);
    }

    public boolean isPatchToggle() {
        return readBoolean(TOGGLE_KEY);
    }
}
