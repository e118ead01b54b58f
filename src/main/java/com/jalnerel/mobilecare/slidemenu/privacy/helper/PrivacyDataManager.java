/*
 * Finds every storage root, picks one writable root as the main location, and merges
 * privacy-locker data from the other locations into it. doSync drives the whole path:
 * findStoragePaths orders the roots, and createSourceInfos scans each root for a tagged directory
 * and for a legacy mobilecare/important/.privacy directory. prepareDirectories then makes sure the
 * main location has both databases, selectPasswordInfo picks the password record, and
 * mergeFromSources copies file entries, contacts and call records across, dropping duplicates by
 * hash. One PasswordInfo object is shared by all DAO calls and carries the target database paths
 * in dbFile and addrDBFile, so each query or insert sets those fields just before it runs. The
 * singleton keeps the last SyncState, a one-permit semaphore serializes doSync, and startSync runs
 * the work on a background task and reports start and finish to a listener on the main thread.
 */
package com.jalnerel.mobilecare.slidemenu.privacy.helper;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.jalnerel.mobilecare.R;
import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;
import com.jalnerel.mobilecare.framework.util.AppEnvironment;
import com.jalnerel.mobilecare.framework.util.BackgroundTasks;
import com.jalnerel.mobilecare.framework.util.DeviceUtils;
import com.jalnerel.mobilecare.framework.util.FileUtils;
import com.jalnerel.mobilecare.framework.util.LogUtils;
import com.jalnerel.mobilecare.framework.util.MediaHelper;
import com.jalnerel.mobilecare.jni.CryptoApi;
import com.jalnerel.mobilecare.slidemenu.privacylocker.dao.PrivacyDao;
import com.jalnerel.mobilecare.slidemenu.privacylocker.dao.PrivacyDao.PrivacyContactRecord;
import com.jalnerel.mobilecare.slidemenu.privacylocker.dao.PrivacyDao.PrivacyRecord;
import com.jalnerel.mobilecare.slidemenu.privacylocker.dao.PrivacyFileDao;
import com.jalnerel.mobilecare.slidemenu.pl.model.PasswordInfo;
import com.jalnerel.mobilecare.slidemenu.pl.model.PrivacyProtectionInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;

/**
 * 数据迁移，到主SD卡.privacy/tagroot/匹配目录,路径检查：mobilecare/important/.privacy/
 */
public class PrivacyDataManager implements Handler.Callback{
	/**
	 * Name of the explanation file that prepareDbFile creates next to the main database, read from
	 * the language resources when the class loads.
	 */
	private static final String	DIRECTORY_EXPLAIN			= LanguageResourceLoader.getString("privacy_directory_explain");
	/**
	 * File names of the main and address-book databases inside a legacy directory;
	 * scanLegacySource looks for them and the merge deletes them after moving their data.
	 */
	private static final String	LOCHER_DB_NAME				= "privacy_locher";
	private static final String	AB_LOCKER_DB_NAME			= "privacy_ab_locker";
	/**
	 * Passed to MediaHelper.buildEncodedTag for every generated name, and also the marker
	 * readPasswordInfo pushes onto its status buffer; selectPasswordInfo only stops when the first
	 * character is "1".
	 */
	private static final String	STATUS_MARK					= "0";

	private static PrivacyDataManager instance;
	/**
	 * Has one permit, so only one doSync runs at a time; another caller blocks in acquire until
	 * the release in the finally block.
	 */
	private final Semaphore syncLock = new Semaphore(1);
	/**
	 * Result of the latest doSync, replaced at the start of each rescan; handleMessage hands this
	 * object, not a return value, to the listener.
	 */
	private SyncState currentState = null;
	/**
	 * Bound to the main looper so handleMessage, and so the listener callbacks, run on the main
	 * thread whichever thread sends the messages.
	 */
	private Handler handler = new Handler(Looper.getMainLooper(), this);
	/**
	 * Set by startSync and read by handleMessage; a later startSync replaces it, so messages from
	 * an earlier run reach the newer listener.
	 */
	private SyncListener listener;

	static {
		// Loads the native library behind CryptoApi.fnv1_32, which every hash method below uses; a
		// link failure is only logged here.
		try {
			CryptoApi.loadLibraries();
		} catch (UnsatisfiedLinkError e) {
			logVerifyError("Call CryptoApi.loadLib() fail: " + LogUtils.stackTraceToString(e));
		}
	}

	private PrivacyDataManager() {
	}

	/**
	 * Lazily creates the single shared instance; synchronized so two threads calling at once
	 * cannot each create one.
	 */
	public static synchronized PrivacyDataManager getInstance() {
		if (instance == null) {
			instance = new PrivacyDataManager();
		}
		return instance;
	}

	/**
	 * 根据SDCard 的路径创建对应的目录
	 * 
	 * @param storagePaths
	 */
	private ArrayList<SourceInfo> createSourceInfos(ArrayList<String> storagePaths) {
		// Produces two entries per storage path, tagged directory first and legacy directory
		// second. Only the first path gets SOURCE_SECOND and SOURCE_MAIN; every later path gets
		// SOURCE_FOURTH and SOURCE_THIRD. For paths A and B the list is [A tagged, A legacy, B
		// tagged, B legacy], and doSync removes index 0 as the main source.
		ArrayList<SourceInfo> list = new ArrayList<SourceInfo>();
		for (String str : storagePaths) {
			if (list.isEmpty()) {
				list.add(scanSource(str, SourceInfo.SOURCE_SECOND));
				list.add(scanLegacySource(str, SourceInfo.SOURCE_MAIN));
			} else {
				list.add(scanSource(str, SourceInfo.SOURCE_FOURTH));
				list.add(scanLegacySource(str, SourceInfo.SOURCE_THIRD));
			}
		}
		return list;
	}

	private ArrayList<String> findStoragePaths() {
		// Builds the ordered root list: one path goes to index 0 and the rest follow in
		// getStoragePaths order, with that path skipped. The external storage path is used when it
		// is writable; otherwise the first writable entry of getStoragePaths takes its place.
		ArrayList<String> list = new ArrayList<String>();
		String externalPath = DeviceUtils.getExternalStoragePath();
		ArrayList<String> storagePaths = DeviceUtils.getStoragePaths();
		if (TextUtils.isEmpty(externalPath) || !MediaHelper.canWritePath(externalPath)) {
			externalPath = null;
		}
		if (storagePaths != null && !storagePaths.isEmpty()) {
			// 过滤可用可写路径，externalPath 排在最前
			for (String path : storagePaths) {
				// Made absolute so the equality test against externalPath below compares paths in
				// the same form.
				path = new File(path).getAbsolutePath();
				// Non-writable entries still go into the list; when no path is writable at all,
				// index 0 is not writable and doSync stops with STATE_NOT_WRITABLE.
				if (TextUtils.isEmpty(externalPath) && MediaHelper.canWritePath(path)) {
					externalPath = path;
				} else {
					if (!TextUtils.equals(externalPath, path)) {
						list.add(path);
					}
				}
			}
		}
		// Example: a writable external path /storage/emulated/0 with storage paths
		// [/storage/emulated/0, /storage/sdcard1] gives [/storage/emulated/0, /storage/sdcard1],
		// because the equals check skipped the repeat.
		if (!TextUtils.isEmpty(externalPath)) {
			list.add(0, externalPath);
		}
		return list;
	}

	/**
	 * 选出密码。
	 * 
	 * @param source 主路径
	 * @param thirds 第三方sdcard找数据。
	 * @return
	 */
	private PasswordInfo selectPasswordInfo(SourceInfo source, ArrayList<SourceInfo> thirds) {

		// readPasswordInfo pushes a marker to the front on every call, and "1" ahead of it when
		// the read throws, so the first character reflects the latest read.
		StringBuffer status = new StringBuffer(STATUS_MARK);
		ArrayList<SourceInfo> sources = new ArrayList<PrivacyDataManager.SourceInfo>();
		sources.add(source);// 主路径
		sources.addAll(thirds);// 第三方路径

		PasswordInfo password = null;
		// Checks the main database first and then the other sources in list order, and the first
		// password read wins. A read that throws ends the search with null, which doSync reports
		// as STATE_NO_PASSWORD; if no source yields a password, an empty PasswordInfo is returned.
		for (SourceInfo info : sources) {
			if (info.locherFile != null && info.locherFile.isFile()) {// 保证是文件
				password = readPasswordInfo(info.locherFile, status);
				if (password != null) {
					break;
				} else {
					String str = status.substring(0, 1);
					if ("1".equals(str)) {
						return null;
					}
				}
			}
		}
		if (password == null) {
			return new PasswordInfo();
		}

		// When the password came from another source, it is rebound to the main database path and
		// saved there; mId takes the new row id, and a negative id or an exception aborts with
		// null.
		String dbFile = (source.locherFile != null ? source.locherFile.getAbsolutePath() : "");
		// 比较是否同於当前路径，如果不是，存入当前档案中
		if (!dbFile.equals(password.dbFile)) {
			try {
				PrivacyFileDao dao = PrivacyFileDao.getInstance();
				password.dbFile = dbFile;
				long id = dao.savePasswordInfo(password);
				password.mId = id;
				if (id < 0) {
					logVerifyError("Insert password to main DB file failed.");
					return null;
				}
			} catch (Exception e) {
				logVerifyError("Insert password to main DB file failed: "
						+ LogUtils.stackTraceToString(e));
				return null;
			}
		}
		return password;
	}

	/**
	 * With restore true the cached state is discarded and a full rescan runs; otherwise a previous
	 * STATE_DONE result is returned as is and any other earlier result is redone.
	 */
	public SyncState doSync(boolean restore) {
		SyncState execState = null;
		try {
			syncLock.acquire();
			if (restore) {
				currentState = null;
			}
			if (currentState != null) {
				if (currentState.state == SyncState.STATE_DONE) {
					execState = currentState;
					return execState;
				}
			}
			//此处表示更新，虽然允许多次更新，但是syncLock锁确保不会同时发生
			currentState = new SyncState();
			// 扫面SDCard路径
			ArrayList<String> storagePaths = findStoragePaths();
			// currentState already holds a fresh SyncState, so getCurrentState called during the
			// scan sees state 0, which matches none of the STATE_ constants.
			if (isCollectionEmpty(storagePaths)) {
				logVerifyError("SDCard not exist.");
				currentState.state = SyncState.STATE_NO_SDCARD;
				execState = currentState;
				return execState;
			}
			// Index 0 is the writable root findStoragePaths put first when one exists; it is
			// checked again because the list can hold only unwritable roots.
			String mainPath = storagePaths.get(0);
			if (!MediaHelper.canWritePath(mainPath)) {
				logVerifyError("No can writable sdcard.");
				currentState.state = SyncState.STATE_NOT_WRITABLE;
				execState = currentState;
				return execState;
			}
			// 创建对应的sdcard信息，并扫描遍历文件；第一个作为主路径，其余的均作为第三方。
			ArrayList<SourceInfo> sourceInfos = createSourceInfos(storagePaths);
			// Index 0 is the tagged directory on the main root, SOURCE_SECOND; the rest, including
			// the main root's legacy directory as SOURCE_MAIN, become merge sources.
			currentState.source = sourceInfos.remove(0);
			// 检查目录，若目录不存在则创建
			if (!prepareDirectories(currentState.source)) {
				currentState.state = SyncState.STATE_FAILED;
				execState = currentState;
				return execState;
			}
			// 选出主密码
			PasswordInfo password = selectPasswordInfo(currentState.source, sourceInfos);

			if (password != null) {
				// A password without a database path skips merging and still ends as done.
				if (TextUtils.isEmpty(password.dbFile)) {
					currentState.state = SyncState.STATE_DONE;
					execState = currentState;
					return execState;
				}
				// 合并其他路径的数据到主路径
				if (mergeFromSources(password, currentState.source, sourceInfos, currentState)) {
					currentState.state = SyncState.STATE_DONE;
					// The resolved database paths reach PrivacyFileDao through setDbFiles only
					// after a successful merge.
					PrivacyFileDao.getInstance().setDbFiles(currentState);
				} else {
					currentState.state = SyncState.STATE_FAILED;
				}
				execState = currentState;
			} else {
				// execState stays null on this branch, so the caller receives null while
				// currentState holds STATE_NO_PASSWORD.
				currentState.state = SyncState.STATE_NO_PASSWORD;
			}
		} catch (Exception e) {
			// Any exception returns the current state object with whatever state value it had
			// reached.
			e.printStackTrace();
			execState = currentState;
		} finally {
			syncLock.release();
		}
		return execState;
	}

	/**
	 * Adds to the sync result the count PrivacyFileDao reports for the stored password and
	 * PrivacyFileDao.VERSION, or 0 when no password is stored; a null result from doSync is passed
	 * through unchanged.
	 */
	public SyncState syncAndLoadState(boolean restore) {
		SyncState state = doSync(restore);
		if (null != state) {
			PrivacyFileDao dao = PrivacyFileDao.getInstance();
			PasswordInfo pw = dao.getPasswordInfo();
			if(pw != null) {
				int count = dao.countOldPrivacyInfo(pw, PrivacyFileDao.VERSION);
				state.count = count;
			} else {
				state.count = 0;
			}
		}
		return state;
	}

	public interface SyncListener {
		public void onSyncStarted();
		public void onSyncFinished(SyncState state);
	}

	/**
	 * Returns at once while BackgroundTasks runs the work. Message 0 is posted before the sync and
	 * message 1 in a finally block, so the finish callback arrives even when syncAndLoadState
	 * throws.
	 */
	public synchronized void startSync(final boolean restore, final SyncListener listener) {
		this.listener = listener;
		BackgroundTasks.execute(new Runnable() {
			@Override
			public void run() {
				handler.sendEmptyMessage(0);//sync started
				try{
					syncAndLoadState(restore);
				} finally {
					handler.sendEmptyMessage(1);//sync finished
				}
			}
		});
	}

	/**
	 * Every message is reported as handled. what 0 calls onSyncStarted, what 1 calls
	 * onSyncFinished with currentState, which is the same object doSync returned whenever it
	 * returned one; other values, and all messages while no listener is set, are ignored.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		if(listener == null) {
			return true;
		}
		switch(msg.what) {
		case 0:{
			listener.onSyncStarted();
			break;
		}
		case 1:{
			listener.onSyncFinished(currentState);
			break;
		}
		}
		return true;
	}

	/**
	 * Outcome of one sync run: a STATE_ code, the main source, the count filled in by
	 * syncAndLoadState, and a flag set by moveLegacyBinFiles.
	 */
	public static class SyncState {
		public static final int STATE_NO_SDCARD = 1;
		public static final int STATE_NOT_WRITABLE = 2;
		public static final int STATE_DONE = 9;
		public static final int STATE_UNUSED = 3;
		public static final int STATE_NO_PASSWORD = 4;
		public static final int STATE_FAILED = 5;
		public int state;
		/**
		 * The main source chosen by doSync, set before directory preparation and left in place
		 * when a later step fails.
		 */
		public SourceInfo source;
		public int count;
		// 旧目录中存在文件时为 true
		public boolean hasLegacyFiles;
	}
	
	public SyncState getCurrentState() {
		return currentState;
	}

	/**
	 * sourceInfo存放相对路径主路径的相关路径。
	 */
	public static class SourceInfo {
		/**
		 * MAIN is the legacy directory and SECOND the tagged directory on the first root; THIRD
		 * and FOURTH are the same pair on each later root, as createSourceInfos assigns them.
		 */
		public static final int SOURCE_MAIN = 1;
		public static final int SOURCE_SECOND = 2;
		public static final int SOURCE_THIRD = 3;
		public static final int SOURCE_FOURTH = 4;
		/**
		 * rootDir is the storage root and privacyDir the tagged or legacy directory under it;
		 * privacyDir and the two database files stay null when not found.
		 */
		public File rootDir;
		public int sourceType;
		public File privacyDir;
		public File locherFile;
		public File abLockerFile;
	}


	/**
	 * Legacy directory below a storage root, also used as the marker string when stored file paths
	 * are rewritten during the merge.
	 */
	public static final String PRIVACY_DIR_PATH = "mobilecare/important/.privacy";

	/**
	 * 检查文件目录，如果不存在则创建
	 */
	private boolean prepareDirectories(SourceInfo source) {
		// 创建目录树
		if (source.privacyDir == null || !source.privacyDir.isDirectory()) {
			// Names are built by MediaHelper from tag strings; scanSource finds existing entries
			// through MediaHelper's isRootTagged, isMfTagged and isAbTagged checks.
			String tag = getFolderName("tagroot");// 写入根目录
			File mNewFile = new File(source.rootDir, tag);
			if (!mNewFile.mkdirs()) {// 创建为根文件目录
				logVerifyError("Create new pl directory failed.[" + mNewFile + "]");
				return false;
			}
			source.privacyDir = mNewFile;
		}

		// 准备主数据库文件
		if (source.locherFile == null || !source.locherFile.isFile()) {
			String tag = getFolderName("tagmf");
			File locherFile = new File(source.privacyDir, tag);
			// false marks the main database, for which prepareDbFile writes the explanation file
			// and copies the installed main copy.
			if (!prepareDbFile(locherFile, R.raw.l, false)) {
				return false;
			}
			source.locherFile = locherFile;
		}

		// 准备地址本数据库文件
		if (source.abLockerFile == null || !source.abLockerFile.isFile()) {
			String tag = getFolderName("tagab");
			File abLockerFile = new File(source.privacyDir, tag);
			// true marks the address-book database, which is copied from the installed file named
			// AB_LOCKER_DB_NAME.
			if (!prepareDbFile(abLockerFile, R.raw.k, true)) {
				return false;
			}
			source.abLockerFile = abLockerFile;
		}

		return true;

	}

	/**
	 * 根据标签生成对应的文件名。
	 */
	private String getFolderName(String tag) {
		return MediaHelper.buildEncodedTag(tag, STATUS_MARK);
	}

	/**
	 * 准备数据库文件：先尝试从安装目录复制，不存在时从raw资源中释放。
	 */
	private boolean prepareDbFile(File dbFile, int rawId, boolean isAddressBookDb) {
		// An installed copy in the app files directory is copied first when present, the raw
		// resource is extracted only if the file still does not exist, and the result must then
		// exist and be readable and writable. A failed copy is only logged because extraction
		// still follows.
		File filesDir = AppEnvironment.getContext().getFilesDir();
		File installedFile;
		if (isAddressBookDb) {
			installedFile = new File(filesDir, AB_LOCKER_DB_NAME);
		} else {
			installedFile = null;
			try {
				// If creating the explanation file throws, installedFile stays null and only the
				// raw resource is used; createNewFile returning false for an existing file is not
				// treated as a failure.
				new File(dbFile.getParentFile(), DIRECTORY_EXPLAIN).createNewFile();
				installedFile = new File(filesDir, "privacy_main_locker");
			} catch (IOException e) {
				// 说明文件创建失败时不从安装目录复制
			}
		}
		if (installedFile != null && installedFile.exists() && !FileUtils.copyFile(dbFile, installedFile)) {
			logVerifyError("Copy DB failed from install dir.");
		}
		if (!dbFile.exists() && !FileUtils.copyRawResource(rawId, dbFile)) {
			logVerifyError("Extract DB failed from raw: " + dbFile);
			return false;
		}
		if (dbFile.exists() && dbFile.canRead() && dbFile.canWrite()) {
			return true;
		}
		logVerifyError("CreateDBFile: This DB file can't be used: " + dbFile + ", isAddressBookDB:" + isAddressBookDb);
		return false;
	}

	/**
	 * 扫描路径下以标签命名的隐私目录及其数据库文件。
	 */
	private SourceInfo scanSource(String path, int sourceType) {
		// Takes the first subdirectory of the root whose name MediaHelper accepts as root-tagged,
		// then scans it for the address-book and main database files, stopping once both are set.
		// Anything not found stays null, which prepareDirectories and the merge check for.
		SourceInfo info = new SourceInfo();
		File root = info.rootDir = new File(path);
		info.sourceType = sourceType;
		// listFiles returns null for a path that is unreadable or not a directory; isArrayEmpty
		// covers that case.
		File[] files = root.listFiles();
		if (!isArrayEmpty(files)) {
			for (File file : files) {
				if (file.isDirectory() && MediaHelper.isRootTagged(file.getName())) {
					info.privacyDir = file;
					break;
				}
			}
		}
		if (info.privacyDir != null) {
			File[] dbFiles = info.privacyDir.listFiles();
			if (!isArrayEmpty(dbFiles)) {
				for (File file : dbFiles) {
					String name = file.getName();
					if (MediaHelper.isAbTagged(name)) {
						info.abLockerFile = file;
					} else if (MediaHelper.isMfTagged(name)) {
						info.locherFile = file;
					}
					if (info.abLockerFile != null && info.locherFile != null) {
						break;
					}
				}
			}
		}
		return info;
	}

	/**
	 * 扫描路径下老版本的隐私目录（mobilecare/important/.privacy）。
	 */
	private SourceInfo scanLegacySource(String path, int sourceType) {
		// Only the fixed legacy path and file names are checked, without listing. privacyDir is
		// set whenever that path exists, even if neither database is there.
		SourceInfo info = new SourceInfo();
		info.rootDir = new File(path);
		info.sourceType = sourceType;
		File privacyDir = new File(info.rootDir, PRIVACY_DIR_PATH);
		if (privacyDir.exists()) {
			info.privacyDir = privacyDir;
			File locherFile = new File(info.privacyDir, LOCHER_DB_NAME);
			if (locherFile.exists()) {
				info.locherFile = locherFile;
			}
			File abLockerFile = new File(info.privacyDir, AB_LOCKER_DB_NAME);
			if (abLockerFile.exists()) {
				info.abLockerFile = abLockerFile;
			}
		}
		return info;
	}

	/**
	 * 尝试读取指定数据库中的密码。
	 * 
	 * @param status 读取出错时在开头插入"1"，否则插入"0"
	 * @return
	 */
	private PasswordInfo readPasswordInfo(File dbFile, StringBuffer status) {
		// The marker is pushed first, so even the early null return for a missing file updates the
		// first character. Starting from "0", a successful read leaves "00" and a throwing query
		// leaves "100".
		status.insert(0, STATUS_MARK);
		if (dbFile == null || !dbFile.exists()) {
			return null;
		}
		PrivacyFileDao dao = PrivacyFileDao.getInstance();
		try {//读取
			PasswordInfo pwd = dao.readPasswordInfoFromFile(dbFile);
			return pwd;
		} catch (Exception e) {
			status.insert(0, "1");// 密文件错误,终止程序
			logVerifyError("Query password failed: " + LogUtils.stackTraceToString(e));
		}
		return null;

	}

	/**
	 * Hashes of what the main source already holds are collected first: privacy entries, contacts,
	 * all call records and blocked records. A failed query for any of them returns false before
	 * any source is touched. Each set then grows as sources merge, so an item found in two sources
	 * is inserted once. The per-source results are not checked, so the return value reflects only
	 * the initial queries.
	 */
	private boolean mergeFromSources(PasswordInfo password, SourceInfo main,
			ArrayList<SourceInfo> sourceInfos, SyncState state) {

		// 取得主路径中已有数据的哈希
		Set<Integer> oldHashSet = collectPrivacyHashes(password, main);
		if(oldHashSet == null) return false;

		Set<Integer> newNumberHashSet = collectNewNumberHashes(password, main);
		if(newNumberHashSet == null) return false;

		Set<Integer> newRecordHashSet = collectNewRecordHashes(password, main);
		if(newRecordHashSet == null) return false;
		Set<Integer> oldRecordHashSet = collectOldRecordHashes(password, main);
		if(oldRecordHashSet == null) return false;

		for (SourceInfo sourceInfo : sourceInfos) {
			if (sourceInfo.locherFile != null && sourceInfo.locherFile.exists()) {
				mergePrivacyInfos(password, main, sourceInfo, oldHashSet, state);
			}
			// 合并地址本到主路径
			if (sourceInfo.abLockerFile != null && sourceInfo.abLockerFile.exists()) {
				mergeAddressBook(password, main, sourceInfo, newNumberHashSet, newRecordHashSet, oldRecordHashSet);
			}
		}
		return true;
	}

	/**
	 * queryPrivacyInfos points password.dbFile at the source database, so the relocate helpers see
	 * that source's path; dbFile is switched to the main database only for the insert.
	 */
	private boolean mergePrivacyInfos(PasswordInfo password, SourceInfo main, SourceInfo sourceInfo,
			Set<Integer> hashSet, SyncState state) {
		ArrayList<PrivacyProtectionInfo> list = queryPrivacyInfos(password, sourceInfo);
		if (list == null) {
			return false;
		}
		if (list.isEmpty()) {
			return true;
		}
		int sourceType = sourceInfo.sourceType;
		// SOURCE_MAIN swaps the legacy directory for the tagged directory name on the same root,
		// SOURCE_THIRD rebases paths onto the source's root, and the remaining case,
		// SOURCE_FOURTH, re-points file names into the source's own directory. SOURCE_SECOND never
		// arrives here because doSync removed it as the main source.
		if (sourceType == SourceInfo.SOURCE_MAIN) {
			relocateLegacyMainInfos(hashSet, list, main.privacyDir.getName());
		} else if (sourceType == SourceInfo.SOURCE_THIRD) {
			relocateLegacyExternalInfos(hashSet, list, password.dbFile);
		} else {
			relocateInfosToDir(hashSet, list, password.dbFile);
		}
		if (!isCollectionEmpty(list)) {
			PrivacyFileDao dao = PrivacyFileDao.getInstance();
			password.dbFile = main.locherFile.getAbsolutePath();
			try {
				dao.insertPrivacyInfoList(list, password);
			} catch (Exception e) {
				logVerifyError("Add external data failed: " + LogUtils.stackTraceToString(e));
				return false;
			}
		}
		// The .bin files move only after the insert, and relocateLegacyMainInfos checked each
		// decoded file at its old location before this move.
		if (sourceInfo.sourceType == SourceInfo.SOURCE_MAIN) {
			moveLegacyBinFiles(main, sourceInfo, state);
		}
		return true;
	}

	/**
	 * 把旧目录中的 .bin 文件移动到主目录，全部成功时删除旧数据库文件。
	 */
	private void moveLegacyBinFiles(SourceInfo main, SourceInfo sourceInfo, SyncState state) {
		// Copies each .bin file into the main directory under the same name and deletes the
		// original after a successful copy. hasLegacyFiles is set when the legacy directory has
		// any entry, .bin or not. The legacy main database is deleted only when no copy failed;
		// otherwise it stays in place.
		File[] files = sourceInfo.privacyDir.listFiles();
		if (files == null) {
			return;
		}
		if (files.length > 0) {
			state.hasLegacyFiles = true;
		}
		int failedCount = 0;
		for (File file : files) {
			if (!file.isDirectory()) {
				String name = file.getName();
				if (name.endsWith(".bin")) {
					if (FileUtils.copyFile(new File(main.privacyDir, name), file)) {
						file.delete();
					} else {
						failedCount++;
					}
				}
			}
		}
		if (failedCount == 0) {
			new File(sourceInfo.privacyDir, LOCHER_DB_NAME).delete();
		}
	}

	/**
	 * Keeps only the file name and joins it to dir, so /a/b/x.bin with dir /c gives /c/x.bin;
	 * nothing on disk moves.
	 */
	private String moveToDir(String path, String dir) {
		return new File(dir, new File(path).getName()).getAbsolutePath();
	}

	/**
	 * The prefix comes from the first of the three paths that contains the legacy directory and is
	 * replaced in all three, every occurrence, through String.replace. Nothing changes when no
	 * prefix is found or it already equals newPrefix.
	 */
	private void replaceRootPrefix(PrivacyProtectionInfo info, String newPrefix) {
		String oldPrefix = findRootPrefix(info.mDef3, info.mDecodeFile, info.mOldFile);
		if (oldPrefix != null && !oldPrefix.equals(newPrefix)) {
			String mDef3 = info.mDef3;
			if (mDef3 != null) {
				info.mDef3 = mDef3.replace(oldPrefix, newPrefix);
			}
			String mDecodeFile = info.mDecodeFile;
			if (mDecodeFile != null) {
				info.mDecodeFile = mDecodeFile.replace(oldPrefix, newPrefix);
			}
			String mOldFile = info.mOldFile;
			if (mOldFile != null) {
				info.mOldFile = mOldFile.replace(oldPrefix, newPrefix);
			}
		}
	}

	/**
	 * 返回第一个包含旧隐私目录的路径中该目录之前的部分。
	 */
	private String findRootPrefix(String def3, String decodeFile, String oldFile) {
		// The index must be above 0, so a path that begins with the legacy directory yields no
		// prefix. Example: /mnt/sdcard2/mobilecare/important/.privacy/x.bin gives /mnt/sdcard2/.
		String[] paths = {def3, decodeFile, oldFile};
		for (String path : paths) {
			if (!TextUtils.isEmpty(path)) {
				int index = path.indexOf(PRIVACY_DIR_PATH);
				if (index > 0) {
					return path.substring(0, index);
				}
			}
		}
		return null;
	}

	/**
	 * Walks backwards so removing index i does not shift entries still to visit. Entries whose
	 * decoded file is missing are dropped; the rest have the legacy directory replaced by dirName
	 * in all three paths, so /sdcard/mobilecare/important/.privacy/x.bin becomes
	 * /sdcard/dirName/x.bin, and a repeated hash drops the entry.
	 */
	private void relocateLegacyMainInfos(Set<Integer> hashSet, ArrayList<PrivacyProtectionInfo> list, String dirName) {
		for (int i = list.size() - 1; i >= 0; i--) {
			PrivacyProtectionInfo info = list.get(i);
			if (!TextUtils.isEmpty(info.mDecodeFile)) {
				if (!new File(info.mDecodeFile).exists()) {
					list.remove(i);
					continue;
				}
				info.mDecodeFile = info.mDecodeFile.replace(PRIVACY_DIR_PATH, dirName);
			}
			if (!TextUtils.isEmpty(info.mDef3)) {
				info.mDef3 = info.mDef3.replace(PRIVACY_DIR_PATH, dirName);
			}
			if (!TextUtils.isEmpty(info.mOldFile)) {
				info.mOldFile = info.mOldFile.replace(PRIVACY_DIR_PATH, dirName);
			}
			if (!hashSet.add(hashPrivacyInfo(info))) {
				list.remove(i);
			}
		}
	}

	private void relocateLegacyExternalInfos(Set<Integer> hashSet, ArrayList<PrivacyProtectionInfo> list, String dbPath) {
		// dbPath is the source's legacy database path set by queryPrivacyInfos, which
		// scanLegacySource always builds under PRIVACY_DIR_PATH, so the prefix is that source's
		// root. Example: database /storage/sdcard1/mobilecare/important/.privacy/privacy_locher
		// turns a stored /mnt/sdcard2/mobilecare/important/.privacy/x.bin into
		// /storage/sdcard1/mobilecare/important/.privacy/x.bin. Entries with no decoded file, a
		// missing rebased file or a repeated hash are dropped.
		String rootPrefix = dbPath.substring(0, dbPath.indexOf(PRIVACY_DIR_PATH));
		for (int i = list.size() - 1; i >= 0; i--) {
			PrivacyProtectionInfo info = list.get(i);
			replaceRootPrefix(info, rootPrefix);
			if (!TextUtils.isEmpty(info.mDecodeFile) && new File(info.mDecodeFile).exists()) {
				if (!hashSet.add(hashPrivacyInfo(info))) {
					list.remove(i);
				}
			} else {
				list.remove(i);
			}
		}
	}

	private void relocateInfosToDir(Set<Integer> hashSet, ArrayList<PrivacyProtectionInfo> list, String dbPath) {
		// parent is the source's own tagged directory. Decoded and mDef3 paths are re-pointed
		// there by file name and existence is checked at the new path; entries without a decoded
		// file are kept, and mOldFile is left as is.
		String parent = new File(dbPath).getParent();
		for (int i = list.size() - 1; i >= 0; i--) {
			PrivacyProtectionInfo info = list.get(i);
			if (!TextUtils.isEmpty(info.mDecodeFile)) {
				info.mDecodeFile = moveToDir(info.mDecodeFile, parent);
				if (!new File(info.mDecodeFile).exists()) {
					list.remove(i);
					continue;
				}
			}
			if (!TextUtils.isEmpty(info.mDef3)) {
				info.mDef3 = moveToDir(info.mDef3, parent);
			}
			if (!hashSet.add(hashPrivacyInfo(info))) {
				list.remove(i);
			}
		}
	}

	/**
	 * Runs three passes in order: contacts, all call records, blocked records. Each pass points
	 * addrDBFile at the source to query, drops items whose hash is already in the matching set,
	 * and points it at the main database only to insert the rest; the reset before each query is
	 * needed because the previous insert left it on the main database. A failed query returns
	 * false and skips the later passes and the deletion below.
	 */
	private boolean mergeAddressBook(PasswordInfo password, SourceInfo main, SourceInfo sourceInfo,
			Set<Integer> newNumberHashSet, Set<Integer>newRecordHashSet, Set<Integer> oldRecordHashSet) {
		PrivacyDao dao = PrivacyDao.getInstance();
		password.addrDBFile = sourceInfo.abLockerFile.getAbsolutePath();
		ArrayList<PrivacyContactRecord> contactRecords = dao.queryContactRecords(password);
		if (contactRecords == null) {
			logVerifyError("Query old numbers failed.");
			return false;
		}
		if (!contactRecords.isEmpty()) {
			for (int i = contactRecords.size() - 1; i >= 0; i--) {
				int hash = hashNumber(contactRecords.get(i));
				if (!newNumberHashSet.add(hash)) {
					contactRecords.remove(i);
				}
			}
			if (contactRecords.size() > 0) {
				password.addrDBFile = main.abLockerFile.getAbsolutePath();
				dao.insertContactRecords(password, contactRecords);
			}
		}

		password.addrDBFile = sourceInfo.abLockerFile.getAbsolutePath();
		ArrayList<PrivacyRecord> callRecords = dao.queryAllCallRecords(password);
		if (callRecords == null) {
			logVerifyError("Query old Record failed.");
			return false;
		}
		if (!callRecords.isEmpty()) {
			for (int i = callRecords.size() - 1; i >= 0; i--) {
				int hash = hashRecord(callRecords.get(i));
				if (!newRecordHashSet.add(hash)) {
					callRecords.remove(i);
				}
			}
			if (callRecords.size() > 0) {
				password.addrDBFile = main.abLockerFile.getAbsolutePath();
				dao.insertBackupRecords(password, callRecords);
			}
		}

		password.addrDBFile = sourceInfo.abLockerFile.getAbsolutePath();
		ArrayList<PrivacyRecord> blockedRecords = dao.queryBlockedRecords(password);
		if (blockedRecords == null) {
			logVerifyError("Query Record failed.");
			return false;
		}
		if (!blockedRecords.isEmpty()) {
			for (int i = blockedRecords.size() - 1; i >= 0; i--) {
				int hash = hashRecord(blockedRecords.get(i));
				if (!oldRecordHashSet.add(hash)) {
					blockedRecords.remove(i);
				}
			}
			if (blockedRecords.size() > 0) {
				password.addrDBFile = main.abLockerFile.getAbsolutePath();
				dao.insertBackupRecords(password, blockedRecords);
			}
		}
		
		// 删除旧目录中的地址本数据文件
		if (sourceInfo.sourceType == SourceInfo.SOURCE_MAIN) {
			// Only the legacy directory on the main root loses its address-book file; other
			// sources keep theirs.
			File dbFile = new File(sourceInfo.privacyDir, AB_LOCKER_DB_NAME);
			dbFile.delete();
		}
		return true;
	}

	/**
	 * Returns null on failure and a possibly empty list otherwise, so callers can tell an error
	 * from no data; password.dbFile is left pointing at the queried source.
	 */
	private ArrayList<PrivacyProtectionInfo> queryPrivacyInfos(PasswordInfo password, SourceInfo source) {
		password.dbFile = source.locherFile.getAbsolutePath();
		try {
			return PrivacyFileDao.getInstance().queryPrivacyInfoByPassword(password);
		} catch (Exception e) {
			logVerifyError("Query PrivacyInfo failed: " + LogUtils.stackTraceToString(e));
			return null;
		}
	}

	private Set<Integer> collectPrivacyHashes(PasswordInfo password, SourceInfo source) {
		ArrayList<PrivacyProtectionInfo> list = queryPrivacyInfos(password, source);
		if (list == null) {
			return null;
		}
		Set<Integer> set = new HashSet<Integer>();
		if (!isCollectionEmpty(list)) {
			for (PrivacyProtectionInfo info : list) {
				set.add(hashPrivacyInfo(info));
			}
		}
		return set;
	}

	/**
	 * Contact hashes from the main address-book database; null means the query failed and stops
	 * the merge.
	 */
	private Set<Integer> collectNewNumberHashes(PasswordInfo password, SourceInfo source) {
		password.addrDBFile = source.abLockerFile.getAbsolutePath();
		ArrayList<PrivacyContactRecord> list = PrivacyDao.getInstance().queryContactRecords(password);
		if (list == null) {
			logVerifyError("Query new numbers failed.");
			return null;
		}
		Set<Integer> set = new HashSet<Integer>();
		if (!isCollectionEmpty(list)) {
			for (PrivacyContactRecord number : list) {
				set.add(hashNumber(number));
			}
		}
		return set;
	}

	private Set<Integer> collectNewRecordHashes(PasswordInfo password, SourceInfo source) {
		PrivacyDao dao = PrivacyDao.getInstance();
		password.addrDBFile = source.abLockerFile.getAbsolutePath();
		ArrayList<PrivacyRecord> list = dao.queryAllCallRecords(password);
		if (list == null) {
			logVerifyError("Query new Record failed.");
			return null;
		}
		return collectRecordHashes(list);
	}

	private Set<Integer> collectOldRecordHashes(PasswordInfo password, SourceInfo source) {
		PrivacyDao dao = PrivacyDao.getInstance();
		password.addrDBFile = source.abLockerFile.getAbsolutePath();
		ArrayList<PrivacyRecord> list = dao.queryBlockedRecords(password);
		if (list == null) {
			logVerifyError("Query Record failed.");
			return null;
		}
		return collectRecordHashes(list);
	}

	/**
	 * Null records are skipped; a null or empty list gives an empty set.
	 */
	private Set<Integer> collectRecordHashes(List<PrivacyRecord> list) {
		Set<Integer> set = new HashSet<Integer>();
		if (!isCollectionEmpty(list)) {
			for (PrivacyRecord record : list) {
				if (record != null) {
					set.add(hashRecord(record));
				}
			}
		}
		return set;
	}

	private boolean isCollectionEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}

	private boolean isArrayEmpty(Object[] array) {
		return array == null || array.length <= 0;
	}

	private static void logVerifyError(String message) {
		PrivacyFileDao.logMessage("Verify: " + message);
	}

	/**
	 * Plain concatenation without separators, where Java writes a null field as "null";
	 * keyOfPrivacyInfo instead maps null strings to empty ones, so there null and "" give the same
	 * key.
	 */
	private String keyOfRecord(PrivacyRecord r) {
		return r.number + r.date + r.encodedContent + r.type;
	}

	private String keyOfNumber(PrivacyContactRecord p) {
		return p.label + p.number + p.encodedContact + p.type;
	}

	private String keyOfPrivacyInfo(PrivacyProtectionInfo info) {
		return nullToEmpty(info.mOldFile) + nullToEmpty(info.mDecodeFile) + info.mFiletype + nullToEmpty(info.mUser)
				+ nullToEmpty(info.mDef1) + nullToEmpty(info.mDef3) + nullToEmpty(info.mDef4);
	}

	private String nullToEmpty(String string) {
		return string == null ? "" : string;
	}

	private int hashRecord(PrivacyRecord record) {
		// getBytes uses the platform default charset, and CryptoApi.fnv1_32 turns the bytes into
		// an int; matching ints count as duplicates in every merge set.
		byte[] bytes = keyOfRecord(record).getBytes();
		return CryptoApi.fnv1_32(bytes, bytes.length);
	}

	private int hashNumber(PrivacyContactRecord number) {
		byte[] bytes = keyOfNumber(number).getBytes();
		return CryptoApi.fnv1_32(bytes, bytes.length);
	}

	private int hashPrivacyInfo(PrivacyProtectionInfo info) {
		byte[] bytes = keyOfPrivacyInfo(info).getBytes();
		return CryptoApi.fnv1_32(bytes, bytes.length);
	}
}
