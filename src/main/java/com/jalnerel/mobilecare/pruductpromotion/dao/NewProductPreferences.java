/*
 * Persists settings for a new-product feature. Counters and timestamps go through the base class's
 * typed put and read helpers, and a show flag defaults to true. A larger info text is kept in a
 * file in the app's files directory rather than in the preferences. getInfo and saveInfo share
 * that file and a soft-referenced copy of its text, so saveInfo drops the copy before writing.
 */
package com.jalnerel.mobilecare.pruductpromotion.dao;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.dao.BasePreferences;
import com.jalnerel.mobilecare.framework.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;

public class NewProductPreferences extends BasePreferences {

    private final String failTimesKey;
    private final String lastUpdateTimeKey;
    private final String launchAppShowTimeKey;
    private final String appIconWidthKey;
    private final String appIconHeightKey;
    private final String showKey;
    /**
     * Holds the last text read from the info file; the garbage collector may clear it, after which
     * getInfo reads the file again.
     */
    private SoftReference<String> cachedInfo;
    private static final String NAME = "newProduct";

    private NewProductPreferences() {
        super(NAME);
        lastUpdateTimeKey = "last_update_time";
        failTimesKey = "fail_times";
        launchAppShowTimeKey = "launch_app_show_time";
        appIconWidthKey = "app_icon_width";
        appIconHeightKey = "app_icon_height";
        // Unlike the other keys, this key comes from a string resource rather than a literal.
        showKey = context.getString(R.string.Me);
    }

    /**
     * Created eagerly at class load, so the base class's context must already be usable then.
     */
    private static final NewProductPreferences INSTANCE = new NewProductPreferences();

    public static NewProductPreferences getInstance() {
        return INSTANCE;
    }

    public void setFailTimes(int failTimes) {
        putInt2(failTimesKey, failTimes);
    }

    public void setLaunchAppShowTime(long time) {
        putLong2(launchAppShowTimeKey, time);
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        putLong2(lastUpdateTimeKey, lastUpdateTime);
    }

    public void setShow(boolean show) {
        putBoolean2(showKey, show);
    }

    public int getAppIconHeight() {
        // Read straight from the preferences, with 0 for a key that was never written.
        return preferences.getInt(appIconHeightKey, 0);
    }

    public int getAppIconWidth() {
        return preferences.getInt(appIconWidthKey, 0);
    }

    public int getFailTimes() {
        return readInt(failTimesKey);
    }

    public long getLaunchAppShowTime() {
        return readLong(launchAppShowTimeKey);
    }

    public long getLastUpdateTime() {
        return readLong(lastUpdateTimeKey);
    }

    public String getInfo() {
        String content = null;
        if (cachedInfo != null) {
            content = cachedInfo.get();
        }
        // Reached on first use, after the soft copy was cleared, or after saveInfo reset it;
        // returns null when the file is absent or cannot be read.
        if (content == null) {
            File file = new File(context.getFilesDir(), "newproductinfo.config");
            if (file.exists()) {
                try {
                    content = FileUtils.readFileToString(file, 0, null);
                    // Empty text is not cached, so every call re-reads the file in that case.
                    if (content != null && content.length() > 0) {
                        cachedInfo = new SoftReference<String>(content);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return content;
    }

    public boolean isShow() {
        // A missing key counts as shown.
        return preferences.getBoolean(showKey, true);
    }

    public boolean saveInfo(String info) {
        // Cleared before the input check, so even a rejected save makes the next getInfo go back
        // to the file.
        cachedInfo = null;
        if (info == null || info.length() == 0) {
            return false;
        }
        File file = new File(context.getFilesDir(), "newproductinfo.config");
        // The old file is removed first, so a failed write leaves no file and getInfo then returns
        // null.
        file.delete();
        byte[] data = info.getBytes();
        return FileUtils.writeBytes(data, file);
    }

    public void setAppIconHeight(int height) {
        putInt2(appIconHeightKey, height);
    }

    public void setAppIconWidth(int width) {
        putInt2(appIconWidthKey, width);
    }

}
