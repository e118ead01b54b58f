/*
 * ORMLite access to the paymentSubmmit table, whose rows hold a package name, label and creation
 * time. Each method gets the DAO from the holder's database helper and calls release in finally,
 * so every use is paired with one release even on failure. SQL errors are printed and turned into
 * false, an empty list or nothing, never thrown. PaymentGuardDao.rebuildDatabase clears the table
 * through deleteAll.
 */
package com.jalnerel.mobilecare.security.paymentsecurity.dao;

import android.content.Context;

import com.j256.ormlite.android.AndroidDatabaseConnection;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.table.DatabaseTable;

import com.jalnerel.mobilecare.framework.dao.DatabaseHolder;

import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.List;

public class PaymentSubmitDao extends DatabaseHolder {
    @DatabaseTable(tableName = "paymentSubmmit")
    public static class PaymentSubmit {
        public static final String COLUMN_PKG = "pkg";
        /**
         * Generated by the database; left unset before create.
         */
        @DatabaseField(generatedId = true)
        public int rowId;
        /**
         * Required column; deleteSubmit matches rows on it.
         */
        @DatabaseField(canBeNull = false)
        public String packageName;
        @DatabaseField
        public String label;
        /**
         * Set when the object is constructed, not when the row is inserted.
         */
        @DatabaseField
        public long createdTime = System.currentTimeMillis();

        public String getPackageName() {
            return this.packageName;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        public void setLabel(String label) {
            this.label = label;
        }
    }

    public PaymentSubmitDao(Context context) {
        super(context);
    }

    /**
     * Returns true only when at least one row was removed, so an empty table returns false, just
     * as an error does.
     */
    public boolean deleteAll() {
        boolean deleted = false;
        try {
            if(this.getDatabaseHelper().getPaymentSubmitDao().deleteBuilder().delete() > 0) {
                deleted = true;
            }
        }
        catch(SQLException e) {
            e.printStackTrace();
            return false;
        }
        finally {
            this.release();
        }

        return deleted;
    }

    public boolean deleteSubmit(PaymentSubmit submit) {
        boolean deleted;
        try {
            try {
                Dao<PaymentSubmit, Integer> dao = this.getDatabaseHelper().getPaymentSubmitDao();
                DeleteBuilder<PaymentSubmit, Integer> builder = dao.deleteBuilder();
                // Matches every row with the same package name, not only the given object's row,
                // so all rows for one package are removed together.
                builder.where().eq("packageName", submit.getPackageName());
                deleted = dao.delete(builder.prepare()) > 0;
            }
            catch(SQLException e) {
                e.printStackTrace();
                return false;
            }
        }
        finally {
            this.release();
        }

        return deleted;
    }

    /**
     * Returns the whole table, or an empty list if the query throws.
     */
    public List<PaymentSubmit> getAllSubmits() {
        List<PaymentSubmit> list = new ArrayList<>();
        try {
            Dao<PaymentSubmit, Integer> dao = this.getDatabaseHelper().getPaymentSubmitDao();
            list = dao.query(dao.queryBuilder().prepare());
        }
        catch(SQLException e) {
            e.printStackTrace();
        }
        finally {
            this.release();
        }

        return list;
    }

    /**
     * Null or empty input returns false without touching the database. Otherwise all rows are
     * created inside one savepoint, and an error before the commit rolls back to it, so none of
     * those rows are kept.
     */
    public boolean insertAll(List<PaymentSubmit> submits) {
        if((submits != null) && (submits.size() != 0)) {
            AndroidDatabaseConnection connection = null;
            Savepoint savepoint = null;
            try {
                connection = new AndroidDatabaseConnection(this.getDatabaseHelper().getWritableDatabase(), true);
                Dao<PaymentSubmit, Integer> dao = this.getDatabaseHelper().getPaymentSubmitDao();
                dao.setAutoCommit(connection, false);
                savepoint = connection.setSavePoint("contacts");
                for(PaymentSubmit submit : submits) {
                    dao.create(submit);
                }

                connection.commit(savepoint);
                // Cleared after the commit, so a failure in the next call doesn't try to roll back
                // a savepoint that is already committed.
                savepoint = null;
                // Ends the transaction that turning auto-commit off began, or it keeps the
                // database connection.
                dao.setAutoCommit(connection, true);
            }
            catch(SQLException e) {
                e.printStackTrace();
                if(connection != null) {
                    try {
                        if(savepoint != null) {
                            connection.rollback(savepoint);
                        }
                        connection.setAutoCommit(true);
                    }
                    catch(SQLException e2) {
                        e2.printStackTrace();
                    }
                }
                return false;
            }
            finally {
                this.release();
            }

            return true;
        }

        return false;
    }

    /**
     * Creates one row, committed on its own; errors are printed and not reported to the caller.
     */
    public void insertSubmit(PaymentSubmit submit) {
        try {
            this.getDatabaseHelper().getPaymentSubmitDao().create(submit);
        }
        catch(SQLException e) {
            e.printStackTrace();
        }
        finally {
            this.release();
        }
    }
}
