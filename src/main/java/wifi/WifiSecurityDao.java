package wifi;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.jalnerel.mobilecare.framework.dao.DatabaseHolder;
import com.jalnerel.mobilecare.security.paymentsecurity.model.WifiSecurityMode;

import java.sql.SQLException;

/**
 * The Wi-Fi networks met so far (table wifi_security_mode), one row per BSSID. The database is
 * released after every operation.
 */
public class WifiSecurityDao extends DatabaseHolder {
    private static final String BSSID_COLUMN = "wifi_bbsid";

    public WifiSecurityDao(Context context) {
        super(context);
    }

    /**
     * The row of the network, or null when it is not stored (or on an SQL error).
     */
    public WifiSecurityMode findByBssid(String bssid) {
        try {
            Dao<WifiSecurityMode, Integer> dao = getDatabaseHelper().getWifiSecurityModeDao();
            return dao.queryForFirst(dao.queryBuilder().where().eq(BSSID_COLUMN, bssid).prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            release();
        }
        return null;
    }

    public boolean insertMode(WifiSecurityMode mode) {
        try {
            return getDatabaseHelper().getWifiSecurityModeDao().create(mode) > 0;
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            release();
        }
        return false;
    }

    /**
     * Writes every column of the given mode into the stored row with the same BSSID.
     */
    public boolean updateMode(WifiSecurityMode mode) {
        try {
            UpdateBuilder<WifiSecurityMode, Integer> update = getDatabaseHelper().getWifiSecurityModeDao().updateBuilder();
            update.updateColumnValue("wifi_is_trust", mode.isTrust());
            update.updateColumnValue("wifi_connected_last_time", mode.getmWifiConnectedLastTime());
            update.updateColumnValue("wifi_ignore_end_time", mode.getLockIgnoreTime());
            update.where().eq(BSSID_COLUMN, mode.getmWifiBBSID());
            return update.update() > 0;
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            release();
        }
        return false;
    }
}
