/*
 * Abstract base for one schema step from startVersion to endVersion, which subclasses carry out in
 * migrate on the given database.
 */
package db.migration;

import androidx.sqlite.db.SupportSQLiteDatabase;

import androidx.annotation.NonNull;

public abstract class Migration {
	public final int startVersion;
	public final int endVersion;
	public Migration(int startVersion, int endVersion) {
		this.startVersion = startVersion;
		this.endVersion = endVersion;
	}

	public abstract void migrate(@NonNull SupportSQLiteDatabase database);
}
