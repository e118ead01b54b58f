package promotionprefs;

import com.jalnerel.mobilecare.framework.dao.BasePreferences;

/**
 * Which entry of the result-page promotion list is shown next; the result page advances it on
 * every show.
 */
public class PromotionIndexPrefs extends BasePreferences {

    private static final String PROMOTION_INDEX_KEY = "result_promotion_index";
    private static PromotionIndexPrefs instance;

    public static synchronized PromotionIndexPrefs getInstance() {
        if (instance == null) {
            instance = new PromotionIndexPrefs();
        }
        return instance;
    }

    public int getPromotionIndex() {
        return readInt(PROMOTION_INDEX_KEY);
    }

    public void setPromotionIndex(int index) {
        putInt2(PROMOTION_INDEX_KEY, index);
    }
}
