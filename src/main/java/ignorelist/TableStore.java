package ignorelist;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.jalnerel.mobilecare.framework.dao.DatabaseHolder;

import java.sql.SQLException;
import java.util.List;

import tablerecord.TableRecord;

/**
 * The virus scan's ignore list, kept in the table_record table. The database is released after
 * every operation.
 */
public class TableStore extends DatabaseHolder {
    public TableStore(Context context) {
        super(context);
    }

    /**
     * All records in insertion order; null when the table cannot be read.
     */
    public List<TableRecord> loadRecords() {
        try {
            return getDatabaseHelper().getTableRecordDao().queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            release();
        }
        return null;
    }

    public boolean saveRecord(TableRecord record) {
        try {
            return getDatabaseHelper().getTableRecordDao().create(record) > 0;
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            release();
        }
        return false;
    }

    public boolean deleteRecord(TableRecord record) {
        try {
            return getDatabaseHelper().getTableRecordDao().delete(record) > 0;
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            release();
        }
        return false;
    }

    public void deleteAll() {
        try {
            Dao<TableRecord, Integer> dao = getDatabaseHelper().getTableRecordDao();
            dao.delete(dao.queryForAll());
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            release();
        }
    }
}
