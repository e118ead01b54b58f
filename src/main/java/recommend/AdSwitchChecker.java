package recommend;

import com.jalnerel.mobilecare.framework.dao.BasePreferences;
import com.jalnerel.mobilecare.framework.util.PackageUtils;

/**
 * Whether the cleaner app is still recommended: the header bear while it has never been followed,
 * the menu row while the row has never been followed, and neither once the cleaner is installed.
 */
public class AdSwitchChecker extends BasePreferences {

    private static final String CLEANER_PACKAGE = "com.jalnerel.amccleaner.booster";
    private static final String KEY_BEAR_CLICK_TIME = "recommend_bear_click_time";
    private static final String KEY_CLEANER_CLICK_TIME = "recommend_cleaner_click_time";

    public boolean isEnabled() {
        return readLong(KEY_BEAR_CLICK_TIME) <= 0 && !PackageUtils.isPackageInstalled(CLEANER_PACKAGE);
    }

    public boolean isRecommendBearEnabled() {
        return readLong(KEY_CLEANER_CLICK_TIME) <= 0 && !PackageUtils.isPackageInstalled(CLEANER_PACKAGE);
    }

    public void saveClickTime(long time) {
        putLong2(KEY_BEAR_CLICK_TIME, time);
    }

    public void setCleanerClickTime(long time) {
        putLong2(KEY_CLEANER_CLICK_TIME, time);
    }
}
