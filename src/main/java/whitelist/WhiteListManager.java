package whitelist;

import android.content.Context;

import com.jalnerel.mobilecare.clean.booster.deepsleep.model.AppInfo;
import com.jalnerel.mobilecare.framework.dao.DatabaseHolder;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

/**
 * The deep-sleep white list: AppInfo rows of the hibernate_white_list table, matched by package
 * name.
 */
public class WhiteListManager extends DatabaseHolder {

    private static final String packageNameColumn = "mPackageName";

    public WhiteListManager(Context context) {
        super(context);
    }

    /**
     * Returns the stored row for the app's package, or null when there is none or on an SQL error.
     */
    public AppInfo find(AppInfo info) {
        try {
            Dao<AppInfo, Integer> dao = getDatabaseHelper().getAppInfoDao();
            List<AppInfo> rows = dao.queryForEq(packageNameColumn, info.mPackageName);
            return rows.isEmpty() ? null : rows.get(0);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            release();
        }
        return null;
    }
}
