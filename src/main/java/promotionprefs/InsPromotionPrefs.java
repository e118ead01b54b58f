package promotionprefs;

import com.jalnerel.mobilecare.framework.dao.BasePreferences;

/**
 * When the full-screen getinsta promotion was last shown; ProductPromotionDao offers it again only
 * a day later.
 */
public class InsPromotionPrefs extends BasePreferences {

    private static final String LAST_SHOW_TIME_KEY = "ins_full_promotion_last_show_time";
    private static InsPromotionPrefs instance;

    public static synchronized InsPromotionPrefs getInstance() {
        if (instance == null) {
            instance = new InsPromotionPrefs();
        }
        return instance;
    }

    public long getLastShowTime() {
        return readLong(LAST_SHOW_TIME_KEY);
    }

    public void setLastShowTime(long time) {
        putLong2(LAST_SHOW_TIME_KEY, time);
    }
}
