/*
 * Gives subclasses lazy access to the shared AmcDatabaseHelper and a release() that drops it after
 * use, so each DAO method can fetch the helper, work, and release in a finally block.
 */
package com.jalnerel.mobilecare.framework.dao;

import android.content.Context;

import com.jalnerel.mobilecare.MobileCare;

public class DatabaseHolder {
    private AmcDatabaseHelper databaseHelper;
	private Context context;
    public DatabaseHolder(Context context) {
		super();
		this.context = context;
	}

	public void release() {
        synchronized (this) {
            if (databaseHelper != null) {
                databaseHelper.close();
            }
            databaseHelper = null;
        }
    }

    public AmcDatabaseHelper getDatabaseHelper() {
        if (databaseHelper == null) {

            synchronized (this) {

                if (databaseHelper == null) {
					// A null context falls back to the MobileCare application object before the
					// helper is fetched.
					if (context == null) {
						context = MobileCare.getInstance();
					}
					databaseHelper = AmcDatabaseHelper.getInstance(context);
                }

            }
        }
        return databaseHelper;
    }
}
