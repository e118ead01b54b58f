/*
 * Owns the app's single SQLite database, amc.db, through ORMLite: it creates every table on a
 * fresh install, walks older installs up to schema version 16, and hands out one cached DAO per
 * entity. Callers get the shared helper from getInstance, usually through DatabaseHolder, and then
 * ask for a DAO. Each getter builds its DAO with getDao on first use and keeps it in a field until
 * close() sets all those fields back to null. onCreate and onUpgrade must end at the same schema,
 * since a fresh install runs only onCreate and an old one runs only onUpgrade. Upgrade failures
 * are rethrown, while create failures are only logged.
 */
package com.jalnerel.mobilecare.framework.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.jalnerel.mobilecare.clean.booster.deepsleep.model.AppInfo;
import com.jalnerel.mobilecare.clean.booster.soltezo.model.GameAppItem;
import com.jalnerel.mobilecare.clean.booster.taskkill.dao.TaskHideItem;
import com.jalnerel.mobilecare.clean.scan.model.BaseScanItem;
import com.jalnerel.mobilecare.clean.scan.model.CacheIgnoreItem;
import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;
import com.jalnerel.mobilecare.framework.model.DownloadInfo;
import com.jalnerel.mobilecare.framework.model.LogItem;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.main.dialog.UpdateRecommandInfo;
import com.jalnerel.mobilecare.security.antitheft.model.AntiTheftPass;
import com.jalnerel.mobilecare.security.antitheft.model.LocationInfo;
import com.jalnerel.mobilecare.security.paymentsecurity.dao.PaymentSubmitDao.PaymentSubmit;
import com.jalnerel.mobilecare.security.paymentsecurity.model.WifiSecurityMode;
import com.jalnerel.mobilecare.security.websecurity.UrlInfo;
import com.jalnerel.mobilecare.security.websecurity.WeeklyReportItem;
import com.jalnerel.mobilecare.slidemenu.batterysaver.model.BatteryMode;
import com.jalnerel.mobilecare.slidemenu.blocker.dao.BlackListDao;
import com.jalnerel.mobilecare.slidemenu.blocker.dao.BlackWhiteListDao;
import com.jalnerel.mobilecare.slidemenu.blocker.dao.BlockCallHistoryDao;
import com.jalnerel.mobilecare.slidemenu.blocker.dao.BlockHistoryDao;
import com.jalnerel.mobilecare.slidemenu.blocker.model.BlackEntity;
import com.jalnerel.mobilecare.slidemenu.blocker.model.BlackWhiteList;
import com.jalnerel.mobilecare.slidemenu.blocker.model.BlockCallHistory;
import com.jalnerel.mobilecare.slidemenu.blocker.model.BlockHistoryEntity;
import com.jalnerel.mobilecare.slidemenu.blocker.model.PopupDialog;
import com.jalnerel.mobilecare.slidemenu.pl.model.CallLogInfo;
import com.jalnerel.mobilecare.slidemenu.privacyadvisor.model.PrivactAdvisorInfo;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import battery.saver.BatteryModeDao;
import tablerecord.TableRecord;
import cleanresult.CleanResult;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Raising DB_VERSION needs a new "< old version" block at the top of onUpgrade, and any new table
 * also needs its createTable call in onCreate.
 */
public class AmcDatabaseHelper extends OrmLiteSqliteOpenHelper {

	// name of the database file
	private static final String DB_NAME = "amc.db";
	// any time you make changes to your database objects, you may have to
	// increase the database version
	private static final int DB_VERSION = 16;

	/**
	 * Shared helper handed out by getInstance; nothing in this class sets it back to null, so
	 * close() clears only the DAO fields and the same helper is returned afterwards.
	 */
	private static AmcDatabaseHelper instance;

	/**
	 * Raised by one on every getInstance call, whether or not that call created the helper.
	 */
	private final static AtomicInteger openCount = new AtomicInteger(0);

	/**
	 * Synchronized so concurrent first calls build only one helper; the context from the first
	 * call is the one given to the constructor, and contexts passed later are ignored.
	 */
	public synchronized static AmcDatabaseHelper getInstance(Context context) {
		if (instance == null) {
			instance = new AmcDatabaseHelper(context);
		}

		openCount.incrementAndGet();
		return instance;
	}

	// cached DAO objects, created lazily
	private Dao<BaseScanItem, Integer> baseScanItemDao = null;
	private Dao<BatteryMode, Integer> batteryModeDao = null;
	private Dao<CallLogInfo, Integer> callLogInfoDao = null;
	private Dao<BlackEntity, Integer> blackEntityDao = null;
	private Dao<BlackWhiteList, Integer> blackWhiteListDao = null;
	private Dao<BlockCallHistory, Integer> blockCallHistoryDao = null;
	private Dao<BlockHistoryEntity, Integer> blockHistoryEntityDao = null;

	private Dao<PopupDialog, Integer> popupDialogDao = null;
	private Dao<LogItem, Integer> logItemDao = null;
	private Dao<PrivactAdvisorInfo, Integer> privacyAdvisorInfoDao = null;
	private Dao<DownloadInfo, Integer> downloadInfoDao = null;
	private Dao<WifiSecurityMode, Integer> wifiSecurityModeDao = null;
	private Dao<WeeklyReportItem, Integer> weeklyReportItemDao = null;
	private Dao<AntiTheftPass, Integer> antiTheftPassDao = null;
	private Dao<LocationInfo, Integer> locationInfoDao = null;
	private Dao<PaymentSubmit, Integer> paymentSecurityDao = null;
	private Dao<CacheIgnoreItem, Integer> cacheIgnoreItemDao = null;
	private Dao<AppInfo, Integer> appInfoDao = null;
	private Dao<GameAppItem, Integer> gameAppItemDao = null;
	private Dao<UrlInfo, Integer> urlInfoDao = null;
	private Dao<TaskHideItem, Integer> taskHideItemDao = null;
	private Dao<CleanResult, Integer> cleanResultDao = null;
	/**
	 * Fully qualified because the imported AppInfo is the deepsleep model; this field serves the
	 * notification model, which has its own table.
	 */
	private Dao<com.jalnerel.mobilecare.slidemenu.notification.model.AppInfo, Integer> notificationAppInfoDao = null;
	private Dao<UpdateRecommandInfo, Integer> updateRecommandInfoDao = null;
	private Dao<TableRecord, Integer> tableRecordDao = null;

	/**
	 * Public, so calling it directly yields a helper apart from the getInstance one; the null
	 * cursor factory makes SQLite use its default cursors.
	 */
	public AmcDatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * This is called when the database is first created. Usually you should call
	 * createTable statements here to create the tables that will store your
	 * data.
	 */
	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		// Builds the complete version 16 schema in one pass, one table for each cached DAO field,
		// without running any onUpgrade step.
		try {
			LogUtils.logInfoTagged(AmcDatabaseHelper.class.getName(), "onCreate");
			TableUtils.createTable(connectionSource, BaseScanItem.class);
			TableUtils.createTable(connectionSource, BatteryMode.class);
			TableUtils.createTable(connectionSource, CallLogInfo.class);
			TableUtils.createTable(connectionSource, BlackEntity.class);
			TableUtils.createTable(connectionSource, BlockCallHistory.class);
			TableUtils.createTable(connectionSource, PopupDialog.class);
			TableUtils.createTable(connectionSource, BlackWhiteList.class);
			TableUtils.createTable(connectionSource,
					BlockHistoryEntity.class);
			TableUtils.createTable(connectionSource, LogItem.class);
			TableUtils.createTable(connectionSource, PrivactAdvisorInfo.class);
			TableUtils.createTable(connectionSource, DownloadInfo.class);
			TableUtils.createTable(connectionSource, WifiSecurityMode.class);
			TableUtils.createTable(connectionSource, WeeklyReportItem.class);
			TableUtils.createTable(connectionSource, AntiTheftPass.class);
			TableUtils.createTable(connectionSource, LocationInfo.class);
			TableUtils.createTable(connectionSource, PaymentSubmit.class);
			TableUtils.createTable(connectionSource, CacheIgnoreItem.class);
			TableUtils.createTable(connectionSource, AppInfo.class);
			TableUtils.createTable(connectionSource, GameAppItem.class);
			TableUtils.createTable(connectionSource, UrlInfo.class);
			TableUtils.createTable(connectionSource, TaskHideItem.class);
			TableUtils.createTable(connectionSource, CleanResult.class);
			TableUtils.createTable(connectionSource,
					com.jalnerel.mobilecare.slidemenu.notification.model.AppInfo.class);
			TableUtils.createTable(connectionSource, UpdateRecommandInfo.class);
			TableUtils.createTable(connectionSource, TableRecord.class);
		} catch (SQLException e) {
			// The SQLException is logged and not rethrown, so any tables after the one that failed
			// are not created and the caller sees no error.
			LogUtils.logInfoTagged(AmcDatabaseHelper.class.getName(), "Create failed");
			e.printStackTrace();
		}
	}

	/**
	 * This is called when your application is upgraded and it has a higher
	 * version number. This allows you to adjust the various data to match the
	 * new version number.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource,
			int oldVersion, int newVersion) {
		// Steps run from the newest version down to the oldest, and each "< N" block applies to
		// every install older than N. For example, a version 3 install runs every block from "<
		// 16" down to "< 4". A failed step throws, so the stored version is not raised and the
		// steps run again on the next open.
		try {
			// createTableIfNotExists leaves an existing GameAppItem table alone, whereas the plain
			// createTable for TableRecord throws if that table already exists, which aborts the
			// upgrade through the catch below. For example, an install at 15 runs only this block.
			if (oldVersion < 16) {
				TableUtils.createTable(connectionSource, TableRecord.class);
				TableUtils.createTableIfNotExists(connectionSource, GameAppItem.class);
			}
			// dropTable with ignoreErrors true does not fail when the table is missing; dropping
			// and recreating discards every stored TaskHideItem row.
			if (oldVersion < 15) {
				TableUtils
						.dropTable(connectionSource, TaskHideItem.class, true);
				TableUtils.createTable(connectionSource, TaskHideItem.class);
			}

			// WifiSecurityMode is rebuilt here with its rows discarded; an install older than 7
			// then reaches the "< 7" block, whose createTableIfNotExists finds this new table and
			// does nothing.
			if (oldVersion < 14) {
				TableUtils.createTable(connectionSource, UpdateRecommandInfo.class);
				TableUtils
						.dropTable(connectionSource, WifiSecurityMode.class, true);
				TableUtils.createTable(connectionSource, WifiSecurityMode.class);
			}
			if (oldVersion < 13) {
				TableUtils
						.createTable(
								connectionSource,
								com.jalnerel.mobilecare.slidemenu.notification.model.AppInfo.class);
			}

			// Night and day modes are seeded only for versions 10 and 11, because older installs
			// go on to the "< 10" block, which drops and recreates the BatteryMode table and would
			// discard rows added here. For example, a version 11 install gets both modes, while a
			// version 9 install gets only the CleanResult table.
			if (oldVersion < 12) {
				if (oldVersion >= 10) {
					BatteryModeDao batteryModeDao = new BatteryModeDao(
							AppEnvironment.getContext());
					BatteryMode night = new BatteryMode();
					night.setModeName("battery mode night");
					// Tag names and descriptions come from LanguageResourceLoader via getString,
					// so they are in whatever language it resolves while the upgrade runs.
					night.setModeTagName(getString("battery_mode_name_night"));
					night.setModeDescription(getString("battery_mode_name_night_desc"));
					night.setWifi(false);
					night.setBlueTooth(false);
					night.setTimeout(15);
					batteryModeDao.addMode(night);

					BatteryMode day = new BatteryMode();
					day.setModeName("battery mode day");
					day.setModeTagName(getString("battery_mode_name_day"));
					day.setModeDescription(getString("battery_mode_name_day_desc"));
					day.setBlueTooth(false);
					day.setWifi(true);
					day.setBrightPercentage(20);
					day.setVolume(-1);
					day.setTimeout(30);
					batteryModeDao.addMode(day);

					// custom1 and custom2, when found, are deleted and added again after the night
					// and day modes have been added; a custom mode that is not found is left as
					// is.
					BatteryMode mode1 = batteryModeDao
							.findModeByName("battery mode custom1");
					if (mode1 != null) {
						batteryModeDao.deleteMode(mode1);
						batteryModeDao.addMode(mode1);
					}

					BatteryMode mode2 = batteryModeDao
							.findModeByName("battery mode custom2");
					if (mode2 != null) {
						batteryModeDao.deleteMode(mode2);
						batteryModeDao.addMode(mode2);
					}
				}

				// CleanResult is created for every install below 12, including those that skipped
				// the seeding.
				TableUtils.createTable(connectionSource, CleanResult.class);
			}
			// AntiTheftPass is dropped and recreated, so its stored rows are lost for installs
			// below 11.
			if (oldVersion < 11) {
				TableUtils.createTable(connectionSource, UrlInfo.class);
				TableUtils
						.dropTable(connectionSource, AntiTheftPass.class, true);
				TableUtils.createTable(connectionSource, AntiTheftPass.class);
			}
			// Every stored BatteryMode row is discarded for installs below 10.
			if (oldVersion < 10) {

				TableUtils.dropTable(connectionSource, BatteryMode.class, true);
				TableUtils.createTable(connectionSource, BatteryMode.class);
			}
			// Versions 8 and 9 run the same steps, since there is no "< 9" block; from here on
			// only installs at 7 or below continue.
			if (oldVersion < 8) {
				TableUtils
						.createTable(connectionSource, WeeklyReportItem.class);
				TableUtils.createTable(connectionSource, LocationInfo.class);
				TableUtils.createTable(connectionSource, PaymentSubmit.class);
				TableUtils.createTable(connectionSource, CacheIgnoreItem.class);
				TableUtils.createTable(connectionSource, AppInfo.class);
			}
			if (oldVersion < 7) {
				TableUtils
						.createTableIfNotExists(connectionSource, WifiSecurityMode.class);
			}

			if (oldVersion < 6) {
				// create new table
				TableUtils.createTable(connectionSource, DownloadInfo.class);
			}

			if (oldVersion < 5) {
				// create new tables
				TableUtils.createTable(connectionSource,
						PrivactAdvisorInfo.class);
				TableUtils.createTable(connectionSource, LogItem.class);
				TableUtils.createTable(connectionSource, BlackWhiteList.class);
				TableUtils.createTable(connectionSource,
						BlockHistoryEntity.class);

			}

			// Rewrites the stored modes by position: index 0 becomes the default mode, index 1
			// becomes the last mode, and index 2 is deleted. Positions beyond the stored list are
			// skipped.
			if (oldVersion < 4) {
				// PopupDialog is created before the modes are read, so the table exists even when
				// the empty-list path returns early.
				TableUtils.createTable(connectionSource, PopupDialog.class);

				BatteryModeDao batteryModeDao = new BatteryModeDao(
						AppEnvironment.getContext());
				List<BatteryMode> allModes = batteryModeDao.getAllModes();
				if (allModes != null && allModes.size() > 0) {
					BatteryMode defaultMode = allModes.get(0);
					defaultMode.setModeName("battery mode default");
					defaultMode.setAirplane(false);
					defaultMode.setMobileData(false);
					defaultMode.setBlueTooth(false);
					defaultMode.setWifi(false);
					defaultMode.setAutoSync(false);
					defaultMode.setTimeout(15);
					defaultMode.setBrightPercentage(0);
					defaultMode.setVolume(-1);

					// defaultMode is allModes.get(0), so this saves the edits made above.
					batteryModeDao.updateMode(allModes.get(0));
					if (allModes.size() > 1) {
						BatteryMode lastMode = allModes.get(1);
						lastMode.setModeName("battery mode last");
						// allModes.get(1) is the same object edited above as lastMode.
						batteryModeDao.updateMode(allModes.get(1));
					}
					// Modes at index 3 and beyond are neither edited nor deleted.
					if (allModes.size() > 2) {
						batteryModeDao.deleteMode(allModes.get(2));
					}
				} else {
					// An empty mode list ends the upgrade here after the "< 3" table is created,
					// so the "== 1" step below does not run.
					if (oldVersion < 3) {
						TableUtils.createTable(connectionSource, CallLogInfo.class);
					}
					return;
				}

			}

			// Only an install at exactly version 4 copies old blocker data; its target tables,
			// BlackWhiteList and BlockHistoryEntity, were created by the "< 5" block earlier in
			// this same call. A version 4 install runs every block from "< 16" to "< 5", then this
			// copy; versions 3 and lower skip it.
			if (oldVersion == 4) {
				// copy old blacklist and call history into the new tables
				BlackListDao blackListDao = new BlackListDao(
						AppEnvironment.getContext());
				// The old blacklist is read through BlackListDao and written through
				// BlackWhiteListDao, both built from the application context rather than the
				// connectionSource passed in.
				List<BlackEntity> blackEntities = blackListDao.findAll();
				BlackWhiteListDao blackListDao2 = new BlackWhiteListDao(
						AppEnvironment.getContext());
				// A null list from either lookup skips that copy.
				if (blackEntities != null) {
					for (BlackEntity black : blackEntities) {
						BlackWhiteList blackList = new BlackWhiteList();
						blackList.setPhoneNumber(black.getPhoneNumber());
						blackList.setContactName(black.getContactName());
						blackList.setmDate(black.getmDate());
						// Every copied blacklist number is stored with type 1.
						blackList.setType(1);
						blackListDao2.insertIfAbsent(blackList);
					}
				}

				BlockCallHistoryDao callHistoriesDao = new BlockCallHistoryDao(
						AppEnvironment.getContext());
				List<BlockCallHistory> allHistories = callHistoriesDao
						.getAllHistories();
				if (allHistories != null) {
					for (BlockCallHistory histories : allHistories) {
						BlockHistoryDao blockHistoryDao = new BlockHistoryDao(
								AppEnvironment.getContext());
						BlockHistoryEntity e = new BlockHistoryEntity();
						// Every copied call is filed under category call_log and marked read with
						// 1.
						e.setCategory("call_log");
						e.setDate(histories.getDate());
						e.setDisplayName(histories.getDisplayName());
						e.setPhoneNumber(histories.getPhoneNumber());
						e.setRead(1);
						blockHistoryDao.addEntry(e);
					}
				}

			}

			// The empty-list path above also creates this table before returning, so every install
			// below 3 gets CallLogInfo.
			if (oldVersion < 3) {
				// add new table
				TableUtils.createTable(connectionSource, CallLogInfo.class);
			}

			// Reached only when the "< 4" block found at least one stored mode; mode 0 gets
			// timeoutStatus false and mode 1, when present, mobileData false, and an empty list
			// ends the upgrade.
			if (oldVersion == 1) {
				// modify battery modes
				BatteryModeDao batteryModeDao = new BatteryModeDao(
						AppEnvironment.getContext());
				List<BatteryMode> allModes = batteryModeDao.getAllModes();
				if (allModes != null && allModes.size() > 0) {
					allModes.get(0).setTimeoutStatus(false);
					batteryModeDao.updateMode(allModes.get(0));
					if (allModes.size() > 1) {
						allModes.get(1).setMobileData(false);
						batteryModeDao.updateMode(allModes.get(1));
					}
				} else {
					return;
				}

			}

		} catch (SQLException e) {
			LogUtils.logInfoTagged(AmcDatabaseHelper.class.getName(), "Upgrade failed");
			e.printStackTrace();
			// onUpgrade cannot declare SQLException, so it is wrapped in an unchecked exception to
			// let the failure reach the code that opened the database.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns the Database Access Object (DAO) for our BaseScanItem class. It
	 * will create it or just give the cached value.
	 */
	public Dao<BaseScanItem, Integer> getBaseScanItemDao() throws SQLException {
		if (baseScanItemDao == null) {
			baseScanItemDao = getDao(BaseScanItem.class);
		}
		return baseScanItemDao;
	}

	/**
	 * Same lazy caching as every getter here: getDao runs on the first call after construction or
	 * after close(), and the field is reused until then.
	 */
	public Dao<LocationInfo, Integer> getLocationInfoDao() throws SQLException {
		if (locationInfoDao == null) {
			locationInfoDao = getDao(LocationInfo.class);
		}
		return locationInfoDao;
	}
	
	public Dao<TaskHideItem,Integer> getTaskHideItemDao() throws SQLException{
		if (taskHideItemDao == null) {
			taskHideItemDao = getDao(TaskHideItem.class);
		}
		return taskHideItemDao;
	}

	public Dao<LogItem, Integer> getLogItemDao() throws SQLException {
		if (logItemDao == null) {
			logItemDao = getDao(LogItem.class);
		}
		return logItemDao;
	}

	public Dao<com.jalnerel.mobilecare.slidemenu.notification.model.AppInfo, Integer> getNotificationAppInfoDao()
			throws SQLException {
		if (notificationAppInfoDao == null) {
			notificationAppInfoDao = getDao(com.jalnerel.mobilecare.slidemenu.notification.model.AppInfo.class);
		}
		return notificationAppInfoDao;
	}

	/**
	 * Deletes every row of the BaseScanItem table: the DeleteBuilder has no where clause, so it
	 * matches all rows, and the number deleted is logged. Any exception is printed and swallowed.
	 */
	public void clearNotificationHistory() {
		try {
			Dao<BaseScanItem, Integer> scanItemDao = getBaseScanItemDao();
			if (scanItemDao != null) {
				LogUtils.logError("delete notification history: " + scanItemDao.deleteBuilder().delete());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Dao<PaymentSubmit, Integer> getPaymentSubmitDao()
			throws SQLException {
		if (paymentSecurityDao == null) {
			paymentSecurityDao = getDao(PaymentSubmit.class);
		}
		return paymentSecurityDao;
	}

	public Dao<AntiTheftPass, Integer> getAntiTheftPassDao()
			throws SQLException {
		if (antiTheftPassDao == null) {
			antiTheftPassDao = getDao(AntiTheftPass.class);
		}
		return antiTheftPassDao;
	}

	public Dao<BatteryMode, Integer> getBatteryModeDao() throws SQLException {
		if (batteryModeDao == null) {
			batteryModeDao = getDao(BatteryMode.class);
		}
		return batteryModeDao;
	}

	/**
	 * Clears the cached DAOs.
	 */
	@Override
	public void close() {
		baseScanItemDao = null;
		batteryModeDao = null;
		callLogInfoDao = null;
		blackEntityDao = null;
		blackWhiteListDao = null;
		blockCallHistoryDao = null;
		blockHistoryEntityDao = null;
		popupDialogDao = null;
		logItemDao = null;
		privacyAdvisorInfoDao = null;
		downloadInfoDao = null;
		wifiSecurityModeDao = null;
		weeklyReportItemDao = null;
		antiTheftPassDao = null;
		locationInfoDao = null;
		paymentSecurityDao = null;
		cacheIgnoreItemDao = null;
		urlInfoDao = null;
		taskHideItemDao = null;
		cleanResultDao = null;
		appInfoDao = null;
		gameAppItemDao = null;
		notificationAppInfoDao = null;
		updateRecommandInfoDao = null;
		tableRecordDao = null;
	}

	public Dao<TableRecord, Integer> getTableRecordDao() throws SQLException {
		if (tableRecordDao == null) {
			tableRecordDao = getDao(TableRecord.class);
		}
		return tableRecordDao;

	}

	public Dao<BlackEntity, Integer> getBlackEntityDao() throws SQLException {
		if (blackEntityDao == null) {
			blackEntityDao = getDao(BlackEntity.class);
		}
		return blackEntityDao;
	}

	public Dao<UpdateRecommandInfo, Integer> getUpdateRecommandInfoDao() throws SQLException {
		if (updateRecommandInfoDao == null) {
			updateRecommandInfoDao = getDao(UpdateRecommandInfo.class);
		}
		return updateRecommandInfoDao;
	}

	public Dao<BlackWhiteList, Integer> getBlackWhiteListDao()
			throws SQLException {
		if (blackWhiteListDao == null) {
			blackWhiteListDao = getDao(BlackWhiteList.class);
		}
		return blackWhiteListDao;
	}

	public Dao<BlockCallHistory, Integer> getBlockCallHistoryDao()
			throws SQLException {
		if (blockCallHistoryDao == null) {
			blockCallHistoryDao = getDao(BlockCallHistory.class);
		}
		return blockCallHistoryDao;
	}

	public Dao<BlockHistoryEntity, Integer> getBlockHistoryEntityDao()
			throws SQLException {
		if (blockHistoryEntityDao == null) {
			blockHistoryEntityDao = getDao(BlockHistoryEntity.class);
		}
		return blockHistoryEntityDao;
	}

	public Dao<WeeklyReportItem, Integer> getWeeklyReportItemDao()
			throws SQLException {
		if (weeklyReportItemDao == null) {
			weeklyReportItemDao = getDao(WeeklyReportItem.class);
		}
		return weeklyReportItemDao;
	}

	/**
	 * Returns the UrlInfo DAO, cached in urlInfoDao.
	 */
	public Dao<UrlInfo, Integer> getThreatUrlDao() throws SQLException {
		if (urlInfoDao == null) {
			urlInfoDao = getDao(UrlInfo.class);
		}
		return urlInfoDao;
	}

	public Dao<CacheIgnoreItem, Integer> getCacheIgnoreItemDao()
			throws SQLException {
		if (cacheIgnoreItemDao == null) {
			cacheIgnoreItemDao = getDao(CacheIgnoreItem.class);
		}
		return cacheIgnoreItemDao;
	}

	public Dao<PopupDialog, Integer> getPopupDialogDao() throws SQLException {
		if (popupDialogDao == null) {
			popupDialogDao = getDao(PopupDialog.class);
		}
		return popupDialogDao;
	}

	public Dao<WifiSecurityMode, Integer> getWifiSecurityModeDao()
			throws SQLException {
		if (wifiSecurityModeDao == null) {
			wifiSecurityModeDao = getDao(WifiSecurityMode.class);
		}
		return wifiSecurityModeDao;
	}

	public Dao<PrivactAdvisorInfo, Integer> getPrivacyAdvisorInfoDao()
			throws SQLException {
		if (privacyAdvisorInfoDao == null) {
			privacyAdvisorInfoDao = getDao(PrivactAdvisorInfo.class);
		}
		return privacyAdvisorInfoDao;
	}

	public Dao<CallLogInfo, Integer> getCallLogInfoDao() throws SQLException {
		if (callLogInfoDao == null) {
			callLogInfoDao = getDao(CallLogInfo.class);
		}
		return callLogInfoDao;
	}

	public Dao<CleanResult, Integer> getCleanResultDao() throws SQLException {
		if (cleanResultDao == null) {
			cleanResultDao = getDao(CleanResult.class);
		}
		return cleanResultDao;
	}

	public Dao<DownloadInfo, Integer> getDownloadInfoDao() throws SQLException {
		if (downloadInfoDao == null) {
			downloadInfoDao = getDao(DownloadInfo.class);
		}
		return downloadInfoDao;
	}

	/**
	 * The GameAppItem table this DAO uses is created by onCreate or by the "< 16" upgrade step.
	 */
	public Dao<GameAppItem, Integer> getGameAppItemDao() throws SQLException {
		if (gameAppItemDao == null) {
			gameAppItemDao = getDao(GameAppItem.class);
		}
		return gameAppItemDao;
	}

	/**
	 * Looks up a string by resource key through LanguageResourceLoader; used to name the modes seeded
	 * during upgrade.
	 */
	public String getString(String key) {
		return LanguageResourceLoader.getString(key);
	}

	/**
	 * Serves the deepsleep AppInfo table; the notification AppInfo has its own getter,
	 * getNotificationAppInfoDao.
	 */
	public Dao<AppInfo, Integer> getAppInfoDao() throws SQLException {
		if (appInfoDao == null)
			appInfoDao = getDao(AppInfo.class);
		return appInfoDao;
	}

}
