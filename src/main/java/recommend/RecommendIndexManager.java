package recommend;

import com.jalnerel.mobilecare.framework.dao.BasePreferences;

/**
 * Stored position of the next recommendation card on the notification clean result page, so the
 * cards show in turn.
 */
public class RecommendIndexManager extends BasePreferences {

    private static final String INDEX_KEY = "notification_recommend_index";

    private static RecommendIndexManager instance;

    public static synchronized RecommendIndexManager getInstance() {
        if (instance == null) {
            instance = new RecommendIndexManager();
        }
        return instance;
    }

    public int getIndex() {
        return readInt(INDEX_KEY);
    }

    public void setIndex(int index) {
        putInt2(INDEX_KEY, index);
    }
}
