package appstate;

import com.jalnerel.mobilecare.framework.dao.BasePreferences;

/**
 * Stored view state of the app manager: the chosen sort order and whether the root tip of the
 * preinstalled apps tab has been shown.
 */
public class ViewStateHelper extends BasePreferences {

    private static final String SORT_MODE_KEY = "app_manager_sort_mode";
    private static final String TIP_SHOWN_KEY = "app_manager_tip_shown";

    public int getSortMode(int defaultMode) {
        return readIntOr(SORT_MODE_KEY, defaultMode);
    }

    public void setSortMode(int mode) {
        putInt2(SORT_MODE_KEY, mode);
    }

    /**
     * The tip shows until it has been shown once.
     */
    public boolean isTipEnabled() {
        return !readBoolean(TIP_SHOWN_KEY);
    }

    public void setTipShown(boolean shown) {
        putBoolean2(TIP_SHOWN_KEY, shown);
    }
}
