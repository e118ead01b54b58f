/*
 * Finds files left on storage by apps that are no longer installed, using an SQLite table that
 * maps package names to file paths. start prepares the database file and the storage roots;
 * clearResults then does the scan. It groups table rows by path, checks each path under every
 * storage root, and adds a child to one summary item for each file found whose group has no
 * installed or excluded package. getItems returns just that summary item, and findItemForPackage
 * runs the same lookup for a single package.
 */
package com.jalnerel.mobilecare.clean.scan.engnie;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalnerel.mobilecare.clean.scan.model.ModelItem;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.framework.util.BlobDecoder;
import com.jalnerel.mobilecare.framework.util.DeviceUtils;
import com.jalnerel.mobilecare.framework.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ResidualFilesEnum extends AbstractFileEnum {

    public static final String DB_NAME = "app_residual.db";

	private List<String> residualDirs;
	/**
	 * findResidualFiles clears and refills this one list on every call and returns it, so a caller
	 * must finish with the result before calling again.
	 */
	private ArrayList<String> matchedPaths = new ArrayList<String>();
	private String dbPath;
	private ModelItem summaryItem;
	private String[] columns = new String[] {
			ResidualTable.COL_NAME,
			ResidualTable.COL_PKG,
			ResidualTable.COL_FILEPATH
	};
	/**
	 * Set only when start gets through database preparation and finds at least one storage root;
	 * openDatabase returns null while it is false.
	 */
	private boolean dbReady = false;
	private int dbVersion;

	public ResidualFilesEnum(int dbVersion) {
		super();
		this.dbVersion = dbVersion;
	}

	private ArrayList<String> findResidualFiles(String resFileName) {
		matchedPaths.clear();

		File file;
		for (String path : residualDirs) {
			StringBuilder builder = new StringBuilder();
			builder.append(path).append("/").append(resFileName);
			file = new File(builder.toString());
			// The contains check keeps one entry per path when the same directory appears more
			// than once in residualDirs.
			if (file.exists() && !matchedPaths.contains(file.getPath())) {
				matchedPaths.add(file.getPath());
			}
		}
		return matchedPaths;
	}

	private String readTextColumn(Cursor c, String column) throws Exception {
		// An exception here, such as from a missing column, propagates and aborts the whole scan
		// in clearResults through its outer catch.
		byte[] bytes = c.getBlob(c.getColumnIndex(column));
		return new String(BlobDecoder.decode(bytes), "utf-8");
	}

	private boolean collectPackageNames(ArrayList<String> rawresults) {
		Context ctx = AppEnvironment.getContext();
		PackageManager pm = ctx.getPackageManager();

		List<ApplicationInfo> list = null;
		// Three attempts are made with a 500 ms pause, ending early if stopped is set or the sleep
		// is interrupted; a null list afterwards makes clearResults give up.
		for (int i = 0; i < 3; i++) {
			try {
				list = pm.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
				break;
			} catch (Exception ex) {
				// ignore
			} catch (Error er) {
				// ignore
			}

			if (!stopped) {
				try {
					Thread.sleep(500);
				} catch (Exception ex) {
					break;
				}
			} else {
				break;
			}
		}

		if (list == null) return false;

		for (ApplicationInfo ai : list) {
			if (stopped) return false;
			rawresults.add(ai.packageName);
		}

		list.clear();
		return true;
	}

	private SQLiteDatabase openDatabase() {
		if (!dbReady) {
			return null;
		}

		try {
			return SQLiteDatabase.openDatabase(dbPath, null,
					SQLiteDatabase.NO_LOCALIZED_COLLATORS);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	@Override
	public List<ModelItem> getItems() {
		// The list is rebuilt on each call, so callers only ever see the summary item, whose
		// children are the found files.
		mItems.clear();

		if (summaryItem != null) {
			mItems.add(summaryItem);
		}

		return mItems;
	}

	@Override
	public boolean start() {
		dbReady = false;
		if (!super.start()) {
			return false;
		}

		summaryItem = new ModelItem();
		summaryItem.setEnumType(BaseEnumerator.TYPE_JUNKFILE);
		summaryItem.setChildEnumType(this.getType());
		summaryItem.setPackageName(this.getType());
		summaryItem.setNeedRepair(false);

		dbPath = AppEnvironment.getContext().getFilesDir() + "/" + DB_NAME;
		File file = new File(dbPath);

		// If the file cannot be prepared for this dbVersion, it is deleted and start returns false
		// with dbReady still false.
		if (!FileUtils.prepareDatabaseFile(dbVersion, file)) {
			file.delete();
			return dbReady;
		}

		residualDirs = DeviceUtils.getStoragePaths();
		if (dbPath == null || residualDirs == null || residualDirs.size() == 0) {
			return dbReady;
		}

		dbReady = true;
		return true;
	}

	@Override
	public void clearResults() {
		Cursor c = null;
		SQLiteDatabase db = openDatabase();
		if (db == null) {
			return;
		}

		if (stopped) {
			db.close();
			return;
		}

		try {
			c = db.query(ResidualTable.TABLE_NAME, columns, null, null, null, null, null);
			if (c == null || c.getCount() <= 0 || stopped) {
				return;
			}

			ArrayList<String> rawresults = new ArrayList<String>();

			// installed package names.
			if (!collectPackageNames(rawresults))
				return;

			HashMap<String, ArrayList<ResidualEntry>> groupedResults = new HashMap<String, ArrayList<ResidualEntry>>();
			// Rows that share a filepath are grouped: rows (pkgA, "x/y") and (pkgB, "x/y") end up
			// in one list under "x/y", so that path is checked on storage once for both packages.
			while (c.moveToNext()) {
				if (stopped) {
					return;
				}

				String packageName = c.getString(c.getColumnIndex(ResidualTable.COL_PKG));
				String itemName = readTextColumn(c, ResidualTable.COL_NAME);
				String filePath = readTextColumn(c, ResidualTable.COL_FILEPATH);

				ResidualEntry entry = new ResidualEntry();
				entry.packageName = packageName;
				entry.itemName = itemName;
				entry.filePath = filePath;

				ArrayList<ResidualEntry> results = groupedResults.get(filePath);
				if(results == null) {
				    results = new ArrayList<ResidualEntry>();
				    groupedResults.put(filePath, results);
				}
				results.add(entry);
			}

			for (String resFileName : groupedResults.keySet()) {
				boolean skipped = false;
				if (stopped) {
					return;
				}

				ArrayList<String> paths = findResidualFiles(resFileName);
				if (paths == null || paths.size() == 0) {
					continue;
				}

				ResidualEntry entry = null;
				for(ResidualEntry e : groupedResults.get(resFileName)) {
					entry = e;
					if (stopped) {
						return;
					}

					// A single installed or excluded package skips the whole group. Otherwise
					// entry ends as the group's last row, and its item name labels every child.
					if (isExcluded(entry.packageName) || rawresults.contains(entry.packageName)) {
						skipped = true;
						break;
					}
				}
				if(skipped || entry == null) continue;

				for (String path : paths) {
					ModelItem result = new ModelItem();
					result.setItemName(entry.itemName);
					result.setPackageName(path);
					result.setEnumType(summaryItem.getChildEnumType());
					result.setNeedRepair(summaryItem.needRepair());

					File residFile = new File(path);
					long size = FileUtils.getSize(residFile);
					// A zero size is replaced with 1024, so no child is reported with size 0.
					if (size == 0) {
						size = 1024;
					}
					result.setSize(size);

					summaryItem.addChild(result);
				}
			}
			groupedResults.clear();
			rawresults.clear();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
			// The database is opened per call and closed here on every exit from the try,
			// including the early returns on stop.
			db.close();
		}
	}

	/**
	 * For example, if rows for "com.a" point at "x" and "y" and only "x" exists under two roots,
	 * the item gets two children and takes the last row's name; if nothing is found, it returns
	 * null.
	 */
	public ModelItem findItemForPackage(String packageName) {
		Cursor c = null;
		SQLiteDatabase db = openDatabase();
		if (db == null) {
			return null;
		}

		StringBuilder builder = new StringBuilder();
		builder.append(ResidualTable.COL_PKG).append("=?");

		try {
			c = db.query(ResidualTable.TABLE_NAME, columns, builder.toString(), new String[] {packageName},
					null, null, null);
			if (c == null || stopped) {
				return null;
			}

			ModelItem item = new ModelItem();
			item.setPackageName(packageName);
			while (c.moveToNext()) {
				String itemName = readTextColumn(c, ResidualTable.COL_NAME);
				String tmpFileName = readTextColumn(c, ResidualTable.COL_FILEPATH);
				item.setItemName(itemName);

				ArrayList<String> paths = findResidualFiles(tmpFileName);
				if (paths == null || paths.size() == 0) {
					continue;
				}

				for (String path : paths) {
					ModelItem child = new ModelItem();
					child.setPackageName(path);
					item.addChild(child);
				}
			}

			if (item.getChildCount() > 0) {
				return item;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
			db.close();
		}
		return null;
	}

	@Override
	public long getCount() {
		// Counted as one because results are reported only as the single summary item.
		return 1;
	}

	@Override
	public String getType() {
		return BaseEnumerator.TYPE_RESIDUAL_FILES;
	}

	public class ResidualEntry {
		public String packageName;
		public String itemName;
		public String filePath;
	}

	class ResidualTable {
		public static final String TABLE_NAME = "app_residual_files";

		public static final String COL_NAME = "ename";
		public static final String COL_PKG = "pkg";
		public static final String COL_FILEPATH = "filepath";
		public static final String COL_LANG = "lang";
		public static final String COL_DEF1  = "def1";
		public static final String COL_DEF2  = "def2";
		public static final String COL_DEF3  = "def3";
		public static final String COL_DEF4  = "def4";
		public static final String COL_DEF5  = "def5";
	}
}
